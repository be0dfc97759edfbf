/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: no registry serves it. It draws nothing; the
 * scene graph and the transforms are computed for real.
 */
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
