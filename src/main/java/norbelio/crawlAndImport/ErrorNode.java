/*
 * Node that carries an error message as its definition; its string value is always empty, and
 * showHierarchy prints the message without the indent it is given.
 */
package norbelio.crawlAndImport;

public class ErrorNode extends Node {
    
    private String _error;
    
    public ErrorNode(String error) {
        super(error);
        this._error = error;
    }
    
    public String getError() {
        return _error;
    }
    @Override
    public String toString(String indent) {
        return indent + "Error: " + _error + "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" ;
    }
    @Override
    public void showHierarchy(String indent) {
        System.out.println(_error);
    }
    @Override
    public String getStringValue() {
        return "";
    }
}
