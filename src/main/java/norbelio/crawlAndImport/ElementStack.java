package norbelio.crawlAndImport;

import java.util.Vector;

/**
 * Tracks open elements while an HTML document is scanned.
 */
public class ElementStack {
    
    // An element stack is used to keep track of where
    // we are when scanning through an HTML document.
    // So each time we get an "<" of a certain type,
    // we add the element to a stack.

    private Vector<DefaultElementNode> stack = new Vector<DefaultElementNode>();
    
    public void pushIfNecessary(DefaultElementNode token) {
        if (!token.isStart()) {
            return;
        }
        // Void elements have no end tag, so pushing them would leave entries that are never
        // popped.
        if (token.getTag().equals("meta") || token.getTag().equals("br") || token.getTag().equals("img") || token.getTag().equals("area")) {
            return;
        }
            
        stack.add(token);
    }
    
    public int depth() {
        return stack.size();
    }
    /**
     * Pops the nearest matching open tag and everything above it, which closes unclosed inner
     * tags. The search stops before index 0, so the bottom element is never matched or popped.
     */
    public void popIfNecessary(String tag) {
        int cnt = 1;
        while (true) {
            // Find the most previous <tag>
            int index = stack.size() - cnt;
            // Example: with a stack of size 3, the search checks indexes 2 and 1, then gives up.
            if (index < 1) {
                // Not found - ignore.
                System.out.println("EEEEEEEEEEEEEEE Ignoring unmatched end tag: " + tag);
                return;
            }
            
            // Is the current one we're looking at what we're looking for?
            DefaultElementNode tmpToken = stack.elementAt(index);
            if (tmpToken.getTag().equals(tag)) {
                // Found it - pop it and everything above it
                while (cnt-- > 0) {
                    stack.remove(stack.size() - 1);
                }
                return;
            }
            
            // This doesn't match - continue looking further down the stack
            cnt++;
        }
    }
    
    public String indent() {
        String s = "";
        for (int i = stack.size(); i > 0; i--) {
            s += "  ";
        }
        return s;
    }
    
    public String toString() {
        String s = "";
        String sep = "";
        // Lists tags from innermost to outermost, one per line.
        for (int i = stack.size() - 1; i >= 0; i--) {
            DefaultElementNode token = stack.elementAt(i);
            s += sep + token.getTag();
            sep = "\n";
        }
        return s;
    }
    
    public DefaultElementNode  current() {
        if (stack.isEmpty()) {
            return null;
        }
        return stack.lastElement();
    }
}
