/*
 * Builds the playing field's 3D scene. It loads the field model group, adds it under the root
 * group, rebuilds its appearances with perspective correction and moves it to the configured field
 * position. It also picks one of the numbered background images at random and installs the
 * Background on the world. offsetX and offsetY hold the field's corner in world units.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public class Field {
	public Background background=new Background();
	public static float offsetX;
	public static float offsetY;
	private static World world;
	private static Group rootGroup;
	public Image2D backgroundImage;
	public static boolean wireframeEnabled=false;

	public Field(World m3gWorld, Group mainGroup)
	{
		// The corner is the field centre minus half the width and depth; fieldX 10 with fieldWidth
		// 8 gives offsetX 6.
		offsetX=Config.fieldX-Config.fieldWidth/2f;
		offsetY=Config.fieldY-Config.fieldDepth/2f;
		world=m3gWorld;
		rootGroup=mainGroup;
		Group fieldGroup=null;
		try
		{
			fieldGroup=(Group)Loader.load("/"+Config.fieldFile+".m3g")[0];
		}
		catch (Exception ex) {
			Log.log("new Field() : load objects : "+ex);
		}
		rootGroup.addChild(fieldGroup);
		setupAppearances(fieldGroup,true);

		fieldGroup.setTranslation(Config.fieldX,Config.fieldY,Config.fieldZ);

		backgroundImage=null;
		// Image file numbers start at 1, hence the +1.
		int i=GameEngine.randomBelow(Config.backgroundImageCount)+1;
		try
		{
			backgroundImage=(Image2D)Loader.load("/"+Config.backgroundImagePrefix+i+".png")[0];
		}
		catch (Exception ex) {
			Log.log("new Field() : load texture : "+ex);
		}
		world.setBackground(background);
	}

	/**
	 * Walks a scene graph depth first. Each mesh's appearances are replaced by new ones that keep
	 * only texture unit 0, and correct adds forced perspective correction; other node types are
	 * left alone.
	 */
	public static void setupAppearances(Object3D parent, boolean correct)
	{
		if ((parent instanceof Group))
		{
			Group grp=(Group)parent;
			int childs=grp.getChildCount();
			for (int i=0; i < childs; i++) {
				setupAppearances(grp.getChild(i),correct);
			}

		}
		else if ((parent instanceof Mesh)) {
			Mesh msh=(Mesh)parent;
			boolean run=true;
			// replace each appearance until the mesh has no more
			for (int i=0; run; i++) {
				try {
					Texture2D tex=msh.getAppearance(i).getTexture(0);
					Appearance app=new Appearance();
					app.setTexture(0,tex);
					if (correct) { // Force the perspective mode.
						PolygonMode pmode=new PolygonMode();
						pmode.setPerspectiveCorrectionEnable(true);
						app.setPolygonMode(pmode);
					}
					msh.setAppearance(i,app);
				} catch (Exception ex) {
					run=false;
				}
			}
		}
	}

	public void release( )
	{
		background=null;
		world=null;
		rootGroup=null;
		backgroundImage=null;
	}
}
