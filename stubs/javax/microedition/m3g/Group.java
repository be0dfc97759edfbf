/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException("child");
        }
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
