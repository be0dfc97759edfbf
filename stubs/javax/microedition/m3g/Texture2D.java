package javax.microedition.m3g;

public class Texture2D extends Object3D {
}
