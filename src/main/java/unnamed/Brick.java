/*
 * Models one brick in a column of stacked bricks and drives its falling, hit and removal behaviour
 * each frame. Bricks in a column form a doubly linked list in which prev is the brick above and
 * next the brick below, and the board keeps the lowest brick of each tile. update moves a falling
 * brick down onto the brick below or the field floor. After a successful tryTrigger it adds score
 * and either changes the brick or removes it. setState loads or drops the figure and keeps the
 * board's renderable list in step with the solid and paused flags, while meshes, stone variants
 * and tinted textures are static caches shared by every brick.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Brick {
	private Figure mesh;
	private Texture texture;
	private int tileX, tileY;
	private float posX, posZ, posY;
	/**
	 * The brick stacked directly above, since link places new bricks through prev one brick height
	 * higher; null at the top of the column.
	 */
	private Brick prev;
	/**
	 * The brick directly below; null for the lowest brick, which rests on the field floor.
	 */
	private Brick next;
	/**
	 * 1 while the figure is loaded, 0 when it is dropped; only setState changes it.
	 */
	private int state;
	/**
	 * 1 while falling, 0 while resting; only a resting brick accepts tryTrigger.
	 */
	private int moveState;
	private GameEngine board;
	private int kind;
	private int meshIndex;
	private int textureIndex;
	private int color;
	private boolean done;
	private boolean triggered;
	/**
	 * Starts true only for kind 1. While true the brick stays out of the renderable list and
	 * blocks on every side, and the first hit clears it.
	 */
	private boolean solid;
	/**
	 * Index into stoneMeshes for kind 2; each hit that does not finish the brick moves it on by
	 * one variant.
	 */
	private int variant;
	public boolean visible = false;
	private static Vector stoneMeshes;
	public static Figure[] meshes;
	public static Figure glassMesh;
	/**
	 * Rows are indexed by meshIndex (12 meshes) and columns by side 0 or 1; true means that side
	 * blocks.
	 */
	public static boolean[][] collisionTable=new boolean[][]{ {false,false},{false,true},{false,true},{false,true},{false,true},{false,true},{false,true},{false,true},{false,false},{false,false},{false,true},{false,true} };
	/**
	 * Keyed by (bgr<<8)+textureIndex, so each colour and texture pair is tinted and built once.
	 */
	private static Hashtable textureCache;
	private GameController game;
	private int scoreValue;
	/**
	 * Set by unregister; while it is set, no path adds the brick back to the renderables.
	 */
	private boolean paused;
	/**
	 * Mirrors whether the board's renderable list holds this brick, so adds and removes stay
	 * paired.
	 */
	private boolean registered;

	static {
		textureCache=new Hashtable();
	}

	public Brick(GameEngine gameEngine, GameController game, int kind, int meshIndex, int textureIndex, int color) {
		// scoreValue is the score added each time the brick is triggered. A per-kind score replaces
		// the default only when it is positive.
		scoreValue=Config.brickDefaultScore;
		this.board=gameEngine;
		this.game=game;
		this.kind=kind;

		switch(kind) {
			case 0:
				if(Config.brickNormalScore>0) scoreValue=Config.brickNormalScore;
				break;
			case 1:
				if(Config.brickGlassScore>0) scoreValue=Config.brickGlassScore;
				break;
			case 2:
				if(Config.brickStoneScore>0) scoreValue=Config.brickStoneScore;
				break;
		}

		this.meshIndex=meshIndex;
		this.textureIndex=textureIndex;
		this.color=color;
		moveState=0;

		state=0;
		done=false;
		triggered=false;
		solid=(this.kind==1);
		variant=0;
		paused=false;
		registered=false;

		unload();
	}

	public Brick getPrev() {
		return prev;
	}

	public Brick getNext() {
		return next;
	}

	public void setPrev(Brick prev) {
		this.prev=prev;
		if(this.prev!=null) this.prev.next=this;
	}

	public void setNext(Brick next) {
		this.next=next;
		if(this.next!=null) this.next.prev=this;
	}

	/**
	 * When the top brick of a column starts falling it wakes its upper neighbours, and a blocking
	 * brick also lets its neighbours settle. Coming to rest lets neighbours settle unless a solid
	 * brick lies below.
	 */
	private void setMoveState(int newState) {
		moveState=newState;
		if(moveState==1) {
			if(prev==null) board.activateUpperNeighbors(this);
			if(isSolid()) board.settleNeighbors(this);
		}
		if(moveState==0) {
			if(next==null) board.settleNeighbors(this);
			else if(!next.isSolid()) board.settleNeighbors(this);
		}
	}

	/**
	 * Returns at once when the state is unchanged, so reloading a figure needs a pass through
	 * state 0 first. The renderable entry is removed before the figure is dropped and is re-added
	 * only if a mesh loaded and the brick is neither solid nor paused.
	 */
	private void setState(int newState) {
		if(newState==state) return;
		if(registered) {
			board.removeRenderable(this);
			registered = false;
		}
		mesh=null;
		texture=null;

		state=newState;
		switch(state) {
			case 1:
				loadFigure();
				break;
		}

		if(mesh!=null && !solid && !paused && !registered) {
			board.addRenderable(this);
			registered = true;
		}

		setPosition(posX,posZ,posY);
	}

	public void update(long elapsed) {
		switch(moveState) {
			case 1:
				// Fall distance is speed times elapsed time, so the fall rate does not depend on
				// frame rate.
				posY-=Config.brickFallSpeed*elapsed;
				if(next!=null) {
					// Clamps onto the brick below and stops only once that brick has stopped too,
					// so a falling stack lands together.
					if(posY<=(next.posY+Config.brickHeight)) {
						posY=next.posY+Config.brickHeight;
						if(next.moveState!=1) setMoveState(0);
					}
				}
				else {
					// With nothing below, the brick stops with its centre half a brick above the
					// field floor.
					if(posY<=(Config.fieldZ+Config.brickHalfHeight)) {
						posY=Config.fieldZ+Config.brickHalfHeight;
						setMoveState(0);
					}
				}
				setPosition(posX,posZ,posY);
				break;
		}

		if(triggered) {
			// Score is added on every hit, including hits that do not finish the brick.
			game.score+=scoreValue;
			switch(kind) {
				case 0:
					done=true;
					break;
				case 1:
					// The first hit on kind 1 only clears solid and makes the brick drawable; the
					// second hit finishes it.
					if(solid) {
						solid=false;
						if(!paused && !registered) {
							board.addRenderable(this);
							registered = true;
						}
					}
					else {
						done=true;
					}
					break;
				case 2:
					// Example: with three stone variants loaded, hits move variant 0 to 1 and then
					// 1 to 2, and the third hit finishes the brick.
					if(variant<stoneMeshes.size()-1) {
						int oldState= state;
						// Dropping to state 0 and back makes setState reload the figure for the
						// new variant, because it ignores a call with the current state.
						setState(0);
						variant++;
						setState(oldState);
						setPosition(posX,posZ,posY);
					}
					else {
						done=true;
					}
					break;
			}
			if(done) {
				// Bricks above are told to fall into the gap.
				if(prev!=null) {
					prev.next=next;
					prev.activateChain();
				}
				if(next!=null) next.prev=prev;
				unlink();

				// A bonus is rolled only while fewer than two bonuses are live. A negative pool
				// entry yields none.
				if(board.getBonusCount()<2 && GameEngine.randomBelow(100)<Config.bonusPercentage) {
					int type=Bonus.typePool[GameEngine.randomBelow(100)];
					// draw again while the bonus type is not allowed right now
					for(
							boolean valid=(board.balls.size()<3 || type!=2)
									& (game.lives<3 || type!=7)
									& (board.getBrickCount()<=Config.bonusRocketBrickLimit || type!=5)
							;
							!valid
							;
							valid=(board.balls.size()<3 || type!=2)
									& (game.lives<3 || type!=7)
									& (board.getBrickCount()<=Config.bonusRocketBrickLimit || type!=5)
							) {
						type=Bonus.typePool[GameEngine.randomBelow(100)];
					}
					if(type>=0) board.spawnBonus(type,posX,posZ);
				}
				board.spawnSpark(posX,posZ,posY);
			}
			// Cleared so that one tryTrigger counts as exactly one hit.
			triggered=false;
		}
	}

	/**
	 * Walks up to the top brick and stacks newBrick one brick height above it on the same tile.
	 */
	public void link(Brick newBrick) {
		if(prev==null) {
			prev=newBrick;
			newBrick.next=this;
			newBrick.setPosition(posX,posZ,posY+Config.brickHeight);
			newBrick.setTile(tileX,tileY);
		}
		else prev.link(newBrick);
	}

	/**
	 * Drops the figure and splices the brick out of its column. When it was the lowest brick, the
	 * brick above becomes the board's brick at this tile, and everything above is set falling.
	 */
	public void unlink() {
		setState(0);
		if(next!=null) next.setPrev(prev);
		else board.setBrickAt(prev,tileX,tileY);
		if(prev!=null) {
			prev.setNext(next);
			prev.activateChain();
		}
	}

	/**
	 * Parameters come in x, z, y order; posY is the height that falling changes.
	 */
	public void setPosition(float x, float z, float y) {
		posX=x;
		posZ=z;
		posY=y;
	}

	public void setTile(int x, int y) {
		tileX=x;
		tileY=y;
	}

	/**
	 * Sets this brick and every brick above it falling.
	 */
	public void activateChain() {
		setMoveState(1);
		if(prev!=null) prev.activateChain();
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * A finished brick leaves the picture, so the next frame is drawn anew.
	 */
	public void redrawFrame() {
		GameEngine.markDirty();
	}

	/**
	 * While the brick is falling the hit is ignored and false is returned.
	 */
	public boolean tryTrigger() {
		if(moveState==0) {
			triggered=true;
			return true;
		}
		return false;
	}

	/**
	 * Builds six upper-case hex digits from the lowest nibble up, filling from the right; 0x0A1B2C
	 * gives "0A1B2C", and bits above the sixth digit are dropped.
	 */
	private static String toHex(int bgr) {
		char[] str=new char[6];
		for(int index=6;--index>=0;) {
			int nibble=bgr&0x0f;
			if(nibble<10) str[index]=(char)('0'+nibble);
			else str[index]=(char)('A'+nibble-10);
			bgr>>=4;
		}
		return new String(str);
	}

	/**
	 * Returns the texture for a colour and texture index, building it on first use from
	 * /texture(n+1).bmp with its palette tinted.
	 */
	private static Texture loadTexture(int bgr, int texture) throws IOException {
		Long hash=new Long((bgr<<8)+texture);
		Texture tex=(Texture)textureCache.get(hash);
		if(tex==null) {
			System.out.println(""+textureCache.size()+": tex "+(texture+1)+" #"+toHex(bgr));
			InputStream is=textureCache.getClass().getResourceAsStream("/texture"+(texture+1)+".bmp");
			int bmpSize;
			byte[] pixels;
			try {
				// The whole file is read into one buffer sized by available().
				bmpSize=is.available();
				pixels=new byte[bmpSize];
				is.read(pixels);
			} finally {
				is.close();
			}

			// The palette starts after the 14-byte file header plus the info-header size stored in
			// bytes 14 to 17.
			int bmpOffset=14+(pixels[14]&0xff|(pixels[15]&0xff)<<8|(pixels[16]&0xff)<<16|(pixels[17]&0xff)<<24);

			// Colour count from bytes 46 to 49; zero means a full 256-entry palette.
			int size=pixels[46]&0xff|(pixels[47]&0xff)<<8|(pixels[48]&0xff)<<16|(pixels[49]&0xff)<<24;
			if(size==0) size=256;
			// tint the palette entries with the given colour
			float[] r={(bgr&0xff)/255f,((bgr>>8)&0xff)/255f,((bgr>>16)&0xff)/255f,0f};
			// Byte k of each 4-byte palette entry is scaled by byte k of bgr and the fourth byte
			// becomes zero; bgr 0x0000FF turns an entry (200,100,50,x) into (200,0,0,0).
			for(int index=size*4;--index>=0;) {
				pixels[bmpOffset+index]=(byte)((pixels[bmpOffset+index]&0xff)*r[index&3]);
			}
			tex=new Texture(pixels,true);
			textureCache.put(hash,tex);
		}
		return tex;
	}

	/**
	 * Must run before loadMesh or loadTexture, and again after release nulls textureCache.
	 */
	public static void initCaches() {
		meshes=new Figure[12];
		textureCache=new Hashtable();
	}

	/**
	 * On failure it returns false and leaves the slot null, so a later call tries again; a loaded
	 * slot is reused.
	 */
	public static boolean loadMesh(int meshIndex) {
		if(meshes[meshIndex]==null) {
			try {
				meshes[meshIndex]=new Figure("/"+Config.brickFilePrefix+meshIndex+".mbac");
			}
			catch (Exception ex) {
				System.out.println("loadMesh( "+meshIndex+") : "+ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Kind 0 shares meshes[meshIndex] between bricks, so its texture is applied in getFigure
	 * rather than here. A texture failure marks the brick done.
	 */
	private void loadFigure() {
		switch(kind) {
			case 0:
				mesh=meshes[meshIndex];
				try {
					texture = loadTexture(color, textureIndex);
				}
				catch(Exception ex) {
					System.out.println("Error creating texture " + textureIndex + " for mesh " + meshIndex + " : " + ex);
					done = true;
					return;
				}
				break;
			case 1:
				mesh=glassMesh;
				if(mesh==null) {
					try {
						mesh=glassMesh = new Figure("/"+Config.brickGlassFile+".mbac");
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 2:
				// Every variant uses the same model file with its own numbered texture, so the
				// variant count equals the number of consecutive textures found from 1.
				if(stoneMeshes==null) { // load stone variants until a texture is missing
					stoneMeshes=new Vector();
					try {
						for(;;) {
							Texture tex=new Texture("/"+Config.brickStoneTexture+(stoneMeshes.size()+1)+".bmp",true);
							Figure stoneFigure=new Figure("/"+Config.brickStonePrefix+"1.mbac");
							stoneFigure.setTexture(tex);
							stoneMeshes.addElement(stoneFigure);
						}
					}
					catch(Exception ex) {
						Log.log("Brick::Brick(STONE_BRICK) : "+ex);
					}
				}
				try {
					// An out-of-range variant leaves mesh null, so setState does not register the
					// brick.
					mesh=(Figure)stoneMeshes.elementAt(variant);
				}
				catch(Exception ex) {
					System.out.println("No such stoneBrick : "+variant+" : "+ex);
					mesh=null;
				}
				break;
		}
	}

	public float getPosX() {
		return posX;
	}

	public void load() {
		setState(1);
	}

	public void unload() {
		setState(0);
	}

	public void register() {
		if(!registered && !solid) {
			board.addRenderable(this);
			registered = true;
		}
		paused=false;
	}

	public void unregister(){
		if(registered){
			board.removeRenderable(this);
			registered = false;
		}
		paused=true;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	/**
	 * side is 0 or 1. Kind 1 blocks only while solid and kind 2 never does; other kinds block on
	 * every side while falling.
	 */
	public boolean isBlockedAt(int side) {
		if(kind==1) return solid;
		else if(kind==2) return false;
		if(moveState!=0) return true;
		return collisionTable[meshIndex][side];
	}

	/**
	 * Besides this brick's own links, clears the static caches shared by all bricks; loadTexture
	 * then needs initCaches first, and kind 0 meshes need loadMesh again.
	 */
	public void release( ) {
		mesh=null;
		texture=null;
		prev=null;
		next=null;
		board=null;
		if(stoneMeshes!=null) {
			while(stoneMeshes.size()>0) stoneMeshes.removeElementAt(0);
			stoneMeshes=null;
		}
		if(meshes!=null) {
			for(int i=0;i<12;i++) meshes[i]=null;
		}
		glassMesh=null;
		if(textureCache!=null){
			textureCache.clear();
			textureCache=null;
		}
		game=null;
	}

	/**
	 * Like isBlockedAt, but true if either side blocks; setMoveState uses it to decide whether
	 * neighbours settle.
	 */
	private boolean isSolid() {
		if(kind==1) return solid;
		else if(kind==2) return false;
		if(moveState!=0) return true;
		return collisionTable[meshIndex][0] || collisionTable[meshIndex][1];
	}

	/**
	 * The texture is set on every call because kind 0 bricks share one mesh per meshIndex while
	 * having different tinted textures.
	 */
	public Figure getFigure() {
		if(texture!=null) mesh.setTexture(texture);
		return mesh;
	}

	/**
	 * posZ maps to screen Y and posY to screen Z, each scaled by mascotScaleFactor and truncated
	 * toward zero.
	 */
	public int getScreenX() {
		return (int)(posX*Config.mascotScaleFactor);
	}

	public int getScreenY() {
		return (int)(posZ*Config.mascotScaleFactor);
	}

	public int getScreenZ() {
		return (int)(posY*Config.mascotScaleFactor);
	}
}
