/*
 * Leaf node holding a text string; the string goes to the Node constructor and is also kept
 * locally, and setValue changes only the local copy, which the display and value methods return.
 */
package norbelio.crawlAndImport;

public class DefaultStringNode extends Node {
    
    String _string;
    
    public DefaultStringNode(String string) {
        super(string);
        this._string = string;
    }
    
    @Override
    public String toString(String indent) {
        return indent + "String: " + _string ;
    }
    @Override
    public void showHierarchy(String indent) {
        System.out.println(indent + _string);
    }
    public String getValue() {
        return _string;
    }
    public void setValue(String string) {
        _string= string;
    }
    @Override
    public String getStringValue() {
        return _string;
    }
}
