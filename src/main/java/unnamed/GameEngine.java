/*
 * Loads, runs and draws one level of a 3D brick game whose field is made of bricks stacked on grid
 * tiles, with balls, bonuses, sparks and bullets moving over it. initStage must be called with
 * steps 0 to 30 in order; it builds the M3G world, the brick grid, the object vectors and the
 * pooled balls that update and render then walk. update switches on phase: 0 swings the camera in
 * over cameraBeginTime, 1 advances every object and decides level end or life loss, 2 lets held
 * keys rotate the camera. render draws a cached M3G image of the field, then Mascot Capsule
 * figures and sprites for the moving objects, then the HUD. Bricks on one tile form a linked
 * chain, and the settle and activate methods use the chain depth and the camera's projected x to
 * register or unregister neighbouring bricks.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

public class GameEngine {
   /**
    * Number of kind-0 bricks placed by step 12. Kind-1 records are only placed while this is below
    * Config.brickMaxCount, so once that many kind-0 bricks exist, later kind-1 records are
    * skipped. No shown code lowers it when bricks are removed.
    */
   private int brickCount;
   /**
    * Live type-6 bonuses. spawnBonus raises it, and both removal paths in update lower it and
    * reset spawnTimer.
    */
   private int winBonusCount;
   /**
    * Milliseconds gathered toward Config.spawnWinBonusDelay. It only grows while no win bonus is
    * live and few enough bricks remain.
    */
   private int spawnTimer;
   /**
    * Seeded from the clock in the static block and shared by every engine through randomBelow.
    */
   private static Random random;
   private GameController playerState;
   private GameCanvas keyInput;
   private Graphics3D graphics3D;
   private com.mascotcapsule.micro3d.v3.Graphics3D mascotRenderer;
   private Texture itemsTexture;
   /**
    * 0 runs the camera intro, 1 runs play, 2 runs free camera; update ignores any other value,
    * while render draws the same frame for all of them.
    */
   private int phase;
   private World scene;
   private Field field;
   private Bite characterController;
   private CameraRig cameraController;
   private Group overlayGroup;
   /**
    * The six balls built in step 9 move between ballPool (hidden) and balls (in play). spawnBall
    * takes from the pool and caps balls at six; recycleBall puts them back.
    */
   public Vector balls;
   private Vector ballPool;
   /**
    * Bonuses not yet consumed; these are drawn as sprites. Once consumed, a bonus whose effect
    * still runs lives on in activeBonuses until effectActive turns false.
    */
   private Vector bonuses;
   private Vector activeBonuses;
   /**
    * Every brick of the level, chained ones included; update removes a brick once isDone reports
    * true, and an empty vector finishes the level.
    */
   private Vector bricks;
   private Vector sparks;
   private Vector bullets;
   /**
    * Bricks drawn as Mascot figures. Bricks add and remove themselves through addRenderable and
    * removeRenderable, apart from the bricks vector.
    */
   private Vector renderables;
   private Group floorGroup;
   private Group wallGroup;
   /**
    * Indexed [x][y] with Config.mapWidth by Config.mapDepth slots. Each slot holds the first brick
    * placed on that tile; later bricks on the tile hang off it through link.
    */
   private Brick[][] grid;
   /**
    * Public counters for the timed bonus effects. drawHud shows an icon for each that is above
    * zero, update lets the gun fire only while rocketCount is above zero, and cycleColorState
    * reads kickerCount and exploserCount. Step 1 resets all five.
    */
   public long kickerCount;
   public long exploserCount;
   public long rocketCount;
   public long accelerateCount;
   public long slowCount;
   /**
    * Static so markDirty can be called without an engine. When set, the next drawFrame re-renders
    * the M3G scene into frameBuffer and clears it.
    */
   private static boolean frameDirty;
   private boolean timerStarted;
   private long startTime;
   /**
    * Grows by every delta passed to update, in any phase. Phase 1 compares it with 40000 ms when
    * GameController.bonusesLoaded is set and resets it after the demo path runs.
    */
   private long demoTime;
   /**
    * 176 by 220 image created in step 28, the same size as the viewport and clip. It holds the
    * baked field that drawFrame copies to the screen each frame.
    */
   public Image frameBuffer;
   private Image barImage;
   private Image heartImage;
   /**
    * Ball colour state 0, 1 or 2, passed to Ball.setColor. Step 1 starts it at 1; state 2 goes
    * with kickerCount and state 0 with exploserCount, as cycleColorState checks.
    */
   private int colorState;
   private static final Effect3D noEffect;
   public boolean paused;
   /**
    * Scratch transforms shared by all render methods. Each method rewrites the parts it uses
    * before each draw.
    */
   private static final AffineTrans tempTrans;
   private static final AffineTrans shadowTrans;
   private static final Vector3D rotationAxis;
   /**
    * Argument arrays for renderPrimitives. Entries 3 to 6 of bonusUv and sparkUv start at zero and
    * are overwritten per sprite by the render methods.
    */
   private static final int[] zeroArray;
   private static final int[] bonusUv;
   private static final int[] sparkUv;
   private static final int[] bulletUv;

   public GameEngine(GameCanvas keyInput, GameController playerState) {
      // The constructor only keeps the two references; everything else is built by initStage, so
      // no other method may be called until its steps have run.
      this.timerStarted = false;
      this.startTime = 0L;
      this.demoTime = 0L;
      this.paused = false;
      this.keyInput = keyInput;
      this.playerState = playerState;
   }

   public static void markDirty() {
      frameDirty = true;
   }

   public static int randomBelow(int bound) {
      // Maps the next random int into 0 to |bound|-1; bound -5 behaves like 5 and yields 0 to 4. A
      // bound of zero throws ArithmeticException from the modulo.
      return Math.abs(random.nextInt()) % Math.abs(bound);
   }

   /**
    * Loads a level one step per call, so each step can run on its own frame. Steps must run in
    * ascending order because later steps read fields set earlier: step 9 needs the pool from step
    * 8 and the controller from step 7, and step 12 needs the grid and bricks vector from step 8.
    * Unknown steps do nothing.
    */
   public void initStage(int levelIndex, int step) {
      switch(step) {
      case 0:
         this.brickCount = 0;
         this.graphics3D = Graphics3D.getInstance();
         // The 176 by 220 viewport matches frameBuffer and the clip set in render.
         this.graphics3D.setViewport(0, 0, 176, 220);
         this.mascotRenderer = new com.mascotcapsule.micro3d.v3.Graphics3D();
         return;
      case 1:
         // Balls built in step 9 and spawned later take this starting colour.
         this.colorState = 1;
         this.accelerateCount = 0L;
         this.slowCount = 0L;
         this.kickerCount = 0L;
         this.exploserCount = 0L;
         this.rocketCount = 0L;

         try {
            this.heartImage = Image.createImage("/heart.png");
            this.barImage = Image.createImage("/bar.png");
            return;
         } catch (Exception e) {
            // On failure the images stay null and loading goes on with the next step.
            Log.log("Engine::load() : heart\'n\'bar : " + e);
            return;
         }
      case 2:
         Brick.initCaches();

         for(int i = 0; i < 12; ++i) {
            // A mesh that fails to load reuses the one before it, so a gap fills from the last
            // good index: if meshes 5 and 6 both fail, 5 takes mesh 4 and then 6 takes the copy in
            // 5. Index 0 has no earlier mesh to borrow.
            if(!Brick.loadMesh(i) && i > 0) {
               Brick.meshes[i] = Brick.meshes[i - 1];
            }
         }

         return;
      case 3:
         try {
            this.itemsTexture = new Texture("/items.bmp", true);
            return;
         } catch (Exception e) {
            // On failure itemsTexture stays null, and the sprite render methods pass that null on.
            Log.log("Engine::load() : itemsTexture : " + e);
            return;
         }
      case 4:
         this.scene = new World();
         this.floorGroup = new Group();
         // Children are added in the order floor, wall, overlay. The overlay stays disabled except
         // while drawFrame bakes the field image.
         this.scene.addChild(this.floorGroup);
         this.wallGroup = new Group();
         this.scene.addChild(this.wallGroup);
         this.renderables = new Vector();
         this.overlayGroup = new Group();
         this.scene.addChild(this.overlayGroup);
         this.overlayGroup.setRenderingEnable(false);
         return;
      case 5:
         // Needs scene and overlayGroup from step 4.
         this.field = new Field(this.scene, this.overlayGroup);
         return;
      case 6:
         this.cameraController = new CameraRig(this.scene);
         return;
      case 7:
         this.characterController = new Bite(this, this.keyInput);
         return;
      case 8:
         this.grid = new Brick[Config.mapWidth][Config.mapDepth];
         this.bricks = new Vector();
         this.bonuses = new Vector();
         this.activeBonuses = new Vector();
         this.sparks = new Vector();
         this.bullets = new Vector();
         this.balls = new Vector();
         // All vectors start empty; step 9 fills ballPool and step 12 fills bricks and grid.
         this.ballPool = new Vector();
         return;
      case 9:
         for(int i = 0; i < 6; ++i) {
            Ball ball = new Ball(this, this.keyInput, this.characterController);
            this.ballPool.addElement(ball);
         }

         // Takes one pooled ball into play, sitting on the Bite controller from step 7.
         this.spawnBall();
         return;
      case 10:
         for(int i = 0; i < 8; ++i) {
            // Runs once for each of the eight bonus types, 0 to 7.
            Bonus.buildTypePool(i);
         }

         return;
      case 11:
         SpriteAnimation.prepare();
         return;
      case 12:
         // levelIndex selects an entry of IndexTable.indices, so it must be a valid index into
         // that array.
         String path = "/levels/" + IndexTable.indices[levelIndex] + ".3dl";

         try {
            InputStream in = this.getClass().getResourceAsStream(path);
            byte[] header = new byte[8];
            // The 8-byte header must start with bytes 1 and 1; any other pair throws, is caught
            // below and leaves the level with no bricks. A missing resource gives a null stream,
            // whose exception is caught and logged the same way.
            in.read(header);
            byte major = header[0];
            byte minor = header[1];
            if(major != 1 || minor != 1) {
               throw new IOException("Martin, what error did you ment here?");
            }

            // each record is 12 bytes: kind, packed type, tile x/y, and an RGB color
            while(in.available() != 0) {
               byte[] record = new byte[12];
               in.read(record);
               int kind;
               if(record[0] == 0) {
                  // A zero first byte makes kind 1, any other value kind 0; only kind-0 bricks
                  // count toward brickCount.
                  kind = 1;
               } else {
                  kind = 0;
               }

               byte packed = record[1];
               // Shape is the high nibble and variant the low nibble: a byte of 0x23 gives shape 2
               // and variant 3.
               int shape = (packed & 240) >> 4;
               int variant = packed & 15;
               // Tile coordinates are mirrored from the file: a stored x of 4 lands on tileX 10
               // and a stored y of 5 on tileY 15.
               int tileX = 14 - record[2];
               int tileY = 20 - record[3];
               int red = record[5] & 255;
               int green = record[6] & 255;
               int blue = record[7] & 255;
               // Each nonzero channel drops by one while zero stays zero, so 255 becomes 254.
               if(red > 0) {
                  --red;
               }

               if(green > 0) {
                  --green;
               }

               if(blue > 0) {
                  --blue;
               }

               // Adds an opaque 0xFF000000 alpha to the channels: file colour (255, 128, 0)
               // becomes 254, 127, 0 and packs to 0xFFFE7F00.
               int color = -16777216 + (red << 16) + (green << 8) + (blue << 0);
               if(this.brickCount < Config.brickMaxCount || kind != 1) {
                  this.placeBrick(new Brick(this, this.playerState, kind, shape, variant, color), tileX, tileY);
                  if(kind != 1) {
                     ++this.brickCount;
                  }
               }
            }

            in.close();
         } catch (Exception e) {
            Log.log("Engine::loadLevel(" + path + ") : " + e);
         }

         // Printed whether or not the level loaded.
         System.out.println("done!");
         return;
      case 13:
         // Steps 13 to 27 load 24 bricks each, spreading the work over frames. Step 27 takes all
         // remaining bricks and then settles every one.
         for(int i = 0; i < 24 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

      default:
         return;
      case 14:
         for(int i = 24; i < 48 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 15:
         for(int i = 48; i < 72 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 16:
         for(int i = 72; i < 96 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 17:
         for(int i = 96; i < 120 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 18:
         for(int i = 120; i < 144 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 19:
         for(int i = 144; i < 168 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 20:
         for(int i = 168; i < 192 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 21:
         for(int i = 192; i < 216 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 22:
         for(int i = 216; i < 240 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 23:
         for(int i = 240; i < 264 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 24:
         for(int i = 264; i < 288 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 25:
         for(int i = 288; i < 312 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 26:
         for(int i = 312; i < 336 && i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         return;
      case 27:
         for(int i = 336; i < this.bricks.size(); ++i) {
            ((Brick)this.bricks.elementAt(i)).load();
         }

         // Settling runs only here, after every brick is loaded, because settleBrick looks at
         // neighbour tiles that must already be filled.
         this.settleAllBricks();
         return;
      case 28:
         // Must exist before render, drawFrame or redrawFrame runs.
         this.frameBuffer = Image.createImage(176, 220);
         return;
      case 29:
         if(this.playerState.soundEnabled) {
            this.playerState.musicPlayer.stopAll();
            // Picks a random track index below the number of music tracks and keeps it in
            // playerState so stopAll and later code can find it.
            this.playerState.musicTrack = randomBelow(IndexTable.musicTracks.length);
            this.playerState.musicPlayer.load(this.playerState.musicTrack);
            this.playerState.jinglePlayer.load(0);
            this.playerState.jinglePlayer.load(1);
            this.playerState.musicPlayer.play(this.playerState.musicTrack, -1);
         }
         return;
      case 30:
         // Phase 0 is set without settling; the bricks were settled in step 27 and are settled
         // again when phase 1 begins.
         this.setPhase(0);
      }
   }

   public void dispose() {
      // Dereferences every field built by initStage, so it must only run after all steps have
      // completed.
      this.graphics3D.setCamera(null, null);
      this.graphics3D = null;
      this.mascotRenderer = null;
      this.scene.setBackground(null);
      // Empties the world recursively before dropping it, so no node stays attached to another.
      this.clearGroup(this.scene);
      this.scene = null;
      this.field.release();
      this.field = null;
      this.characterController.release();
      this.characterController = null;
      this.cameraController.release();
      this.cameraController = null;
      this.overlayGroup = null;

      while(this.balls.size() > 0) {
         ((Ball)this.balls.elementAt(0)).release();
         this.balls.removeElementAt(0);
      }

      this.balls = null;

      while(this.ballPool.size() > 0) {
         ((Ball)this.ballPool.elementAt(0)).release();
         this.ballPool.removeElementAt(0);
      }

      this.ballPool = null;

      while(this.bonuses.size() > 0) {
         ((Bonus)this.bonuses.elementAt(0)).release();
         this.bonuses.removeElementAt(0);
      }

      this.bonuses = null;

      while(this.activeBonuses.size() > 0) {
         ((Bonus)this.activeBonuses.elementAt(0)).release();
         this.activeBonuses.removeElementAt(0);
      }

      this.activeBonuses = null;

      while(this.bricks.size() > 0) {
         ((Brick)this.bricks.elementAt(0)).release();
         this.bricks.removeElementAt(0);
      }

      this.bricks = null;

      while(this.sparks.size() > 0) {
         ((SpriteAnimation)this.sparks.elementAt(0)).dispose();
         this.sparks.removeElementAt(0);
      }

      this.sparks = null;

      while(this.bullets.size() > 0) {
         ((Bullet)this.bullets.elementAt(0)).release();
         this.bullets.removeElementAt(0);
      }

      this.bullets = null;
      this.renderables = null;
      this.floorGroup = null;
      this.wallGroup = null;

      for(int x = 0; x < Config.mapWidth; ++x) {
         for(int y = 0; y < Config.mapHeight; ++y) {
            this.grid[x][y] = null;
         }

         this.grid[x] = null;
      }

      this.grid = null;
      this.frameBuffer = null;
      this.barImage = null;
      this.heartImage = null;
      // Music is stopped through playerState before the reference is dropped.
      this.playerState.musicPlayer.stopAll();
      this.playerState.jinglePlayer.stopAll();
      this.playerState = null;
   }

   private void setPhase(int newPhase) {
      this.phase = newPhase;
      // Entering play, from step 30's intro or from startPlaying after free camera, re-settles
      // every brick against the current camera.
      if(this.phase == 1) {
         this.settleAllBricks();
      }

   }

   public void update(long delta) {
      this.demoTime += delta;
      switch(this.phase) {
      case 0:
         // timerStarted is only false after construction, so the intro clock starts at the first
         // phase-0 update of this engine.
         if(!this.timerStarted) {
            this.timerStarted = true;
            this.startTime = System.currentTimeMillis();
         }

         long elapsed = System.currentTimeMillis() - this.startTime;
         // Angles grow linearly with elapsed time: halfway through cameraBeginTime each angle is
         // half of its Config target, and at the end they reach it and play begins.
         float angleX = (float)elapsed * Config.cameraAngleX / (float)Config.cameraBeginTime;
         float angleY = (float)elapsed * Config.cameraAngleY / (float)Config.cameraBeginTime;
         this.cameraController.setAngles(angleX, angleY);
         if(elapsed >= (long)Config.cameraBeginTime) {
            this.setPhase(1);
            return;
         }
         break;
      case 1:
         if(this.keyInput.isJustPressed(524288)) {
            this.onGameOver();
         }

         // The demo path runs at most once per 40000 ms of demoTime, since demoTime is reset right
         // after it.
         if(GameController.bonusesLoaded && this.demoTime >= 40000L) {
            this.onDemoExpired();
            Log.log("DEMO VERSION EXPIRED!");
            this.demoTime = 0L;
         }

         // winBonusCount counts live type-6 bonuses, so only one win bonus exists at a time. It
         // spawns once few enough bricks remain and spawnWinBonusDelay ms have passed without one.
         if(this.winBonusCount <= 0 && this.bricks.size() <= Config.brickWinCount) {
            // delta is cast to int before it is added; spawnTimer is reset after each spawn so the
            // next one needs a full delay.
            this.spawnTimer += (int)delta;
            if(this.spawnTimer >= Config.spawnWinBonusDelay) {
               this.spawnTimer = 0;
               // The win bonus always appears at Config.fieldX, Config.fieldY.
               this.spawnBonus(6, Config.fieldX, Config.fieldY);
            }
         }

         for(int i = 0; i < this.bricks.size(); ++i) {
            Brick brick = (Brick)this.bricks.elementAt(i);
            brick.update(delta);
            if(brick.isDone()) {
               // Neighbours are registered before the finished brick is removed, while its tile
               // and chain links can still be read.
               this.activateNeighbors(brick);
               brick.redrawFrame();
               this.bricks.removeElementAt(i);
               // Stepping i back keeps the element that slid into slot i from being skipped; each
               // removal loop below does the same.
               --i;
            }
         }

         for(int i = 0; i < this.activeBonuses.size(); ++i) {
            Bonus bonus = (Bonus)this.activeBonuses.elementAt(i);
            bonus.update(delta);
            // A bonus whose effect has ended leaves activeBonuses, and the HUD icon then follows
            // its counter field.
            if(!bonus.effectActive) {
               this.activeBonuses.removeElementAt(i);
               --i;
            }
         }

         // A consumed bonus whose effect is still active moves to activeBonuses and keeps being
         // updated there.
         for(int i = 0; i < this.bonuses.size(); ++i) {
            Bonus bonus = (Bonus)this.bonuses.elementAt(i);
            bonus.update(delta);
            if(bonus.consumed) {
               this.bonuses.removeElementAt(i);
               --i;
               if(bonus.getType() == 6) {
                  --this.winBonusCount;
                  this.spawnTimer = 0;
               }
            }

            if(bonus.effectActive) {
               this.activeBonuses.addElement(bonus);
            }
         }

         for(int i = 0; i < this.sparks.size(); ++i) {
            SpriteAnimation spark = (SpriteAnimation)this.sparks.elementAt(i);
            spark.update(delta);
            if(spark.finished) {
               this.sparks.removeElementAt(i);
               --i;
            }
         }

         this.characterController.update(delta);

         for(int i = 0; i < this.balls.size(); ++i) {
            Ball ball = (Ball)this.balls.elementAt(i);
            ball.update(delta);
            if(ball.lost) {
               // recycleBall removes the ball from balls, so i is stepped back here even though no
               // removal is written in this loop.
               this.recycleBall(ball);
               --i;
            }
         }

         for(int i = 0; i < this.bullets.size(); ++i) {
            Bullet bullet = (Bullet)this.bullets.elementAt(i);
            bullet.update(delta);
            if(bullet.finished) {
               this.bullets.removeElementAt(i);
               // Reset runs after removal so the bullet leaves the update list in its reset state.
               bullet.reset();
               --i;
            }
         }

         if(this.bricks.size() == 0) {
            // An empty bricks vector ends the level; this check runs after every object has been
            // updated for the frame.
            this.finishLevel();
         }

         // All balls lost: drawHud shows one heart per life. While lives remain, pending bonuses
         // are deactivated, live ones are marked consumed, a life is taken and a fresh ball spawns.
         // Otherwise the high-score check runs.
         if(this.balls.size() == 0) {
            if(this.playerState.lives > 0) {
               for(int i = 0; i < this.activeBonuses.size(); ++i) {
                  Bonus bonus = (Bonus)this.activeBonuses.elementAt(i);
                  bonus.deactivate();
                  if(!bonus.effectActive) {
                     this.activeBonuses.removeElementAt(i);
                     --i;
                  }
               }

               for(int i = 0; i < this.bonuses.size(); ++i) {
                  Bonus bonus = (Bonus)this.bonuses.elementAt(i);
                  // markConsumed lets each pending bonus finish; those now consumed are removed,
                  // and any type-6 one lowers winBonusCount so a new win bonus can spawn after the
                  // delay.
                  bonus.markConsumed();
                  if(bonus.consumed) {
                     this.bonuses.removeElementAt(i);
                     --i;
                     if(bonus.getType() == 6) {
                        --this.winBonusCount;
                        this.spawnTimer = 0;
                     }
                  }
               }

               --this.playerState.lives;
               // The life is taken before the new ball spawns at the Bite controller, so a level
               // that starts with one life still gives one more ball.
               this.spawnBall();
            } else {
               this.onTimeout();
            }
         }

         // While a rocket is active, either of these two keys fires the paddle's gun.
         if(this.rocketCount > 0L && (this.keyInput.isJustPressed(4) || this.keyInput.isJustPressed(8))) {
            this.characterController.fire();
            return;
         }
         break;
      case 2:
         // Held keys are checked each update, so holding two keys on different axes rotates on
         // both, two units per update each.
         if(this.keyInput.isHeld(32)) {
            this.cameraController.rotate(0.0F, 2.0F);
         }

         if(this.keyInput.isHeld(64)) {
            this.cameraController.rotate(0.0F, -2.0F);
         }

         if(this.keyInput.isHeld(8)) {
            this.cameraController.rotate(2.0F, 0.0F);
         }

         if(this.keyInput.isHeld(16)) {
            this.cameraController.rotate(-2.0F, -0.0F);
            return;
         }
         break;
      default:
         return;
      }

   }

   public void render(Graphics graphics) {
      switch(this.phase) {
      default:
         // Every phase draws the same layers: the baked field, the Mascot objects, then the HUD.
         // Phase 0 adds the level title on top.
         graphics.setClip(0, 0, 176, 220);
         this.drawFrame(graphics);
         this.renderMascot(graphics);
         graphics.setColor(16711680);
         this.drawHud(graphics);
         if(this.phase == 0) {
            // Title outline: red copies offset one pixel in four directions, then white on top.
            graphics.setColor(16711680);
            graphics.setFont(IndexTable.font);
            // The level number is shown one-based, and 88, 110 is the centre of the 176 by 220
            // screen.
            graphics.drawString(StringTable.strings[6] + " " + (this.playerState.currentLevel + 1), 87, 110, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(StringTable.strings[6] + " " + (this.playerState.currentLevel + 1), 89, 110, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(StringTable.strings[6] + " " + (this.playerState.currentLevel + 1), 88, 109, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(StringTable.strings[6] + " " + (this.playerState.currentLevel + 1), 88, 111, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16777215);
            graphics.drawString(StringTable.strings[6] + " " + (this.playerState.currentLevel + 1), 88, 110, Graphics.TOP | Graphics.HCENTER);
            return;
         }
      }
   }

   /**
    * Binds the Mascot Capsule renderer over the 2D frame. The release in finally runs even when
    * drawing throws, so the Graphics never stays bound. Draw order is bricks, character, balls,
    * bonuses, sparks, bullets, flushed once.
    */
   private void renderMascot(Graphics graphics) {
      // bind must be matched by release on the same Graphics, which the finally block below
      // provides.
      this.mascotRenderer.bind(graphics);

      try {
         FigureLayout layout = this.cameraController.getPerspectiveLayout();
         AffineTrans view = this.cameraController.getViewTransform();
         this.renderBrickFigures(this.mascotRenderer, layout, view);
         this.renderCharacterFigures(this.mascotRenderer, layout, view);
         this.renderBallFigures(this.mascotRenderer, layout, view);
         this.renderBonusSprites(this.mascotRenderer, layout, view);
         this.renderSparkSprites(this.mascotRenderer, layout, view);
         this.renderBulletSprites(this.mascotRenderer, layout, view);
         this.mascotRenderer.flush();
      } catch (Exception e) {
         System.out.println("Error rendering Mascot : " + e);
         return;
      } finally {
         this.mascotRenderer.release(graphics);
      }

   }

   /**
    * Null is ignored. Vector allows duplicates, so a brick added twice is drawn twice, and
    * removeRenderable takes out only the first copy.
    */
   public void addRenderable(Brick brick) {
      if(brick != null) {
         this.renderables.addElement(brick);
      }

   }

   public void removeRenderable(Brick brick) {
      if(brick != null) {
         this.renderables.removeElement(brick);
      }

   }

   private void renderBrickFigures(com.mascotcapsule.micro3d.v3.Graphics3D renderer, FigureLayout layout, AffineTrans view) {
      // Walks from the last element down to the first, so the most recently added brick is drawn
      // first.
      int index = this.renderables.size();

      while(true) {
         --index;
         if(index >= 0) {
            Brick brick = (Brick)this.renderables.elementAt(index);
            Figure figure = brick.getFigure();
            if(figure != null) {
               // Bricks are drawn with translation only; view times the local transform gives the
               // camera-space transform the layout needs.
               tempTrans.setIdentity();
               tempTrans.m03 = brick.getScreenX();
               tempTrans.m13 = brick.getScreenY();
               tempTrans.m23 = brick.getScreenZ();
               tempTrans.mul(view, tempTrans);
               layout.setAffineTrans(tempTrans);
               // Every figure is drawn relative to screen point 88, 110, the centre of the
               // viewport.
               renderer.renderFigure(figure, 88, 110, layout, noEffect);
            }
            continue;
         }

         return;
      }
   }

   private void renderCharacterFigures(com.mascotcapsule.micro3d.v3.Graphics3D renderer, FigureLayout layout, AffineTrans view) {
      // The diagonal is set to 4096, which is 1.0 in micro3d fixed point. Translation is
      // reassigned here on every call, so offsets added below never carry over between frames.
      shadowTrans.m22 = 4096;
      shadowTrans.m11 = 4096;
      shadowTrans.m00 = 4096;
      shadowTrans.m03 = this.characterController.getScreenX();
      shadowTrans.m13 = this.characterController.getScreenY();
      shadowTrans.m23 = this.characterController.getScreenZ();
      Figure body;
      // The body uses the base transform unchanged.
      if((body = this.characterController.getBodyFigure()) != null) {
         tempTrans.mul(view, shadowTrans);
         layout.setAffineTrans(tempTrans);
         renderer.renderFigure(body, 88, 110, layout, noEffect);
      }

      Figure marker;
      if((marker = this.characterController.getMarkerFigure()) != null) {
         // The marker is moved along y by getHitFlash, drawn, then moved back so the gun figure
         // below starts from the base position.
         shadowTrans.m13 -= this.characterController.getHitFlash();
         tempTrans.mul(view, shadowTrans);
         layout.setAffineTrans(tempTrans);
         renderer.renderFigure(marker, 88, 110, layout, noEffect);
         shadowTrans.m13 += this.characterController.getHitFlash();
      }

      Figure flash;
      if((flash = this.characterController.getGunFigure()) != null) {
         // The gun offset is not undone here; the translation is reassigned at the start of the
         // next call.
         shadowTrans.m13 -= this.characterController.getGlow();
         tempTrans.mul(view, shadowTrans);
         layout.setAffineTrans(tempTrans);
         renderer.renderFigure(flash, 88, 110, layout, noEffect);
      }

      // Leaves the layout holding the plain view transform for the ball, bonus, spark and bullet
      // passes that follow.
      layout.setAffineTrans(view);
   }

   private void renderBallFigures(com.mascotcapsule.micro3d.v3.Graphics3D renderer, FigureLayout layout, AffineTrans view) {
      int index = this.balls.size();

      while(true) {
         --index;
         if(index >= 0) {
            Ball ball = (Ball)this.balls.elementAt(index);
            Figure figure = ball.getFigure();
            if(figure != null) {
               // setRotation replaces the rotation part with a turn about the fixed diagonal axis
               // by the ball's angle; the translation is then written over it.
               tempTrans.setRotation(rotationAxis, ball.getAngle());
               tempTrans.m03 = ball.getScreenX();
               tempTrans.m13 = ball.getScreenY();
               tempTrans.m23 = ball.getScreenZ();
               tempTrans.mul(view, tempTrans);
               layout.setAffineTrans(tempTrans);
               renderer.renderFigure(figure, 88, 110, layout, noEffect);
            }
            continue;
         }

         return;
      }
   }

   private void renderBonusSprites(com.mascotcapsule.micro3d.v3.Graphics3D renderer, FigureLayout layout, AffineTrans view) {
      int index = this.bonuses.size();

      while(true) {
         --index;
         if(index >= 0) {
            Bonus bonus = (Bonus)this.bonuses.elementAt(index);
            tempTrans.setIdentity();
            tempTrans.m03 = bonus.getScreenX();
            tempTrans.m13 = bonus.getScreenY();
            tempTrans.m23 = bonus.getScreenZ();
            tempTrans.mul(view, tempTrans);
            layout.setAffineTrans(tempTrans);
            // Each bonus shows a 16 by 16 texel rectangle at its animation frame: a frame at 32, 0
            // gives corners 32, 0 and 48, 16.
            bonusUv[3] = bonus.getFrameX();
            bonusUv[4] = bonus.getFrameY();
            bonusUv[5] = bonusUv[3] + 16;
            bonusUv[6] = bonusUv[4] + 16;
            renderer.renderPrimitives(this.itemsTexture, 88, 110, layout, noEffect, 83890192, 1, zeroArray, zeroArray, bonusUv, zeroArray);
            continue;
         }

         return;
      }
   }

   private void renderSparkSprites(com.mascotcapsule.micro3d.v3.Graphics3D renderer, FigureLayout layout, AffineTrans view) {
      int index = this.sparks.size();

      while(true) {
         --index;
         if(index >= 0) {
            SpriteAnimation spark = (SpriteAnimation)this.sparks.elementAt(index);
            tempTrans.setIdentity();
            tempTrans.m03 = spark.getScreenX();
            tempTrans.m13 = spark.getScreenY();
            tempTrans.m23 = spark.getScreenZ();
            tempTrans.mul(view, tempTrans);
            layout.setAffineTrans(tempTrans);
            sparkUv[3] = spark.getFrameX();
            sparkUv[4] = spark.getFrameY();
            // Spark frames are 32 texels wide and 25 tall, so a frame at 64, 25 gives corners 64,
            // 25 and 96, 50.
            sparkUv[5] = sparkUv[3] + 32;
            sparkUv[6] = sparkUv[4] + 25;
            renderer.renderPrimitives(this.itemsTexture, 88, 110, layout, noEffect, 83890192, 1, zeroArray, zeroArray, sparkUv, zeroArray);
            continue;
         }

         return;
      }
   }

   private void renderBulletSprites(com.mascotcapsule.micro3d.v3.Graphics3D renderer, FigureLayout layout, AffineTrans view) {
      int index = this.bullets.size();

      while(true) {
         --index;
         if(index >= 0) {
            Bullet bullet = (Bullet)this.bullets.elementAt(index);
            tempTrans.setIdentity();
            tempTrans.m03 = bullet.getScreenX();
            tempTrans.m13 = bullet.getScreenY();
            tempTrans.m23 = bullet.getScreenZ();
            tempTrans.mul(view, tempTrans);
            layout.setAffineTrans(tempTrans);
            // bulletUv is fixed, so every bullet shows the same texel rectangle.
            renderer.renderPrimitives(this.itemsTexture, 88, 110, layout, noEffect, 83890176, 1, zeroArray, zeroArray, bulletUv, zeroArray);
            continue;
         }

         return;
      }
   }

   public Brick getBrickAt(int x, int y) {
      // Any tile outside the map, negative or past Config.mapWidth or Config.mapDepth, gives null,
      // which the chain walks treat as no neighbour.
      return x >= 0 && y >= 0 && x < Config.mapWidth && y < Config.mapDepth?this.grid[x][y]:null;
   }

   /**
    * Every brick goes into the bricks vector. Only the first brick on a tile enters the grid and gets a
    * tile-centre position; later ones are linked onto it. Centre x = offsetX + x*brickWidth +
    * brickHalfWidth.
    */
   private void placeBrick(Brick brick, int x, int y) {
      // Every placed brick enters the bricks vector even when it only joins a chain, so the level
      // ends only when chained bricks are gone too.
      this.bricks.addElement(brick);
      Brick existing = this.getBrickAt(x, y);
      if(existing == null) {
         this.grid[x][y] = brick;
         brick.setTile(x, y);
         brick.setPosition((float)(Field.offsetX + x * Config.brickWidth + Config.brickHalfWidth), (float)(Field.offsetY + y * Config.brickDepth + Config.brickHalfDepth), (float)(Config.fieldZ + Config.brickHalfHeight));
      } else {
         existing.link(brick);
      }
   }

   public void splitBall() {
      // The first ball in the list is the source; it keeps its own motion, and two new balls fly
      // off from its position.
      float[] position = new float[3];
      if(this.balls.size() > 0) {
         Ball source = (Ball)this.balls.elementAt(0);
         source.getPosition(position);
         float velocityX = source.velocityX;
         float velocityY = source.velocityY;
         // Speed is measured as |vx| + |vy|. With vx 3 and vy -1 that is 4, so the left ball gets
         // (-2, -2) and the right ball (2, -2).
         float speed = Math.abs(velocityX) + Math.abs(velocityY);
         // spawnBall returns null when the pool is empty or six balls are already in play, and
         // that side is then skipped.
         Ball left = this.spawnBall();
         if(left != null) {
            left.setPosition(position[0], position[1], position[2]);
            // State 1 here, against the 0 set by spawnBall, so the split balls start with the
            // state of a moving ball.
            left.state = 1;
            left.velocityX = -1.0F * speed / 2.0F;
            left.velocityY = -1.0F * speed / 2.0F;
         }

         Ball right = this.spawnBall();
         if(right != null) {
            right.setPosition(position[0], position[1], position[2]);
            right.state = 1;
            right.velocityX = speed / 2.0F;
            right.velocityY = -1.0F * speed / 2.0F;
            return;
         }
      }

   }

   public Ball spawnBall() {
      // Both checks are needed: the pool can be empty, and balls is capped at six.
      if(this.ballPool.size() > 0 && this.balls.size() < 6) {
         Ball ball = (Ball)this.ballPool.elementAt(0);
         this.ballPool.removeElementAt(0);
         this.balls.addElement(ball);
         ball.show();
         ball.lost = false;
         ball.state = 0;
         // The ball sits on the Bite controller, raised by half the controller's height plus two
         // ball heights, with zero velocity.
         ball.setPosition(this.characterController.getX(), this.characterController.getY() + Config.biteHalfHeight + Config.ballHeight * 2.0F, this.characterController.getZ());
         ball.setColor(this.colorState);
         ball.velocityX = 0.0F;
         ball.velocityY = 0.0F;
         return ball;
      } else {
         return null;
      }
   }

   /**
    * Returns the ball to the pool, where spawnBall can reuse it in the same frame.
    */
   public void recycleBall(Ball ball) {
      // Removing first keeps the ball from being in both vectors at once.
      this.balls.removeElement(ball);
      this.ballPool.addElement(ball);
      ball.hide();
   }

   public void spawnBonus(int type, float x, float y) {
      // A new Bonus is built on each call; bonuses are not pooled.
      Bonus bonus = new Bonus(this, this.playerState, type, this.characterController);
      bonus.setPosition(x, y, (float)Config.fieldZ);
      this.bonuses.addElement(bonus);
      // Keeps winBonusCount matched with the update loop, which decrements it when a type-6 bonus
      // is removed.
      if(type == 6) {
         ++this.winBonusCount;
      }

   }

   public void spawnSpark(float x, float y, float z) {
      // Sparks are not pooled either; update drops each one from sparks when it reports finished.
      SpriteAnimation spark = new SpriteAnimation();
      spark.setPosition(x, y, z);
      this.sparks.addElement(spark);
   }

   /**
    * Unlike getBrickAt, this does no bounds check.
    */
   public void setBrickAt(Brick brick, int x, int y) {
      this.grid[x][y] = brick;
   }

   /**
    * The M3G scene is rendered into frameBuffer only when frameDirty is set; otherwise the cached
    * image is reused. While baking, the background image and overlay are switched on and the floor
    * and wall groups off. Every flag then goes back to its previous value.
    */
   public void drawFrame(Graphics graphics) {
      if(frameDirty) {
         // Colour clearing and the background image are on only for this render, so the baked
         // image starts from the field background.
         this.field.background.setColorClearEnable(true);
         this.field.background.setImage(this.field.backgroundImage);
         this.overlayGroup.setRenderingEnable(true);
         boolean floorEnabled = this.floorGroup.isRenderingEnabled();
         boolean wallEnabled = this.wallGroup.isRenderingEnabled();
         // Floor and wall are hidden for the bake and restored below to the values saved just
         // above.
         this.floorGroup.setRenderingEnable(false);
         this.wallGroup.setRenderingEnable(false);
         Graphics target = this.frameBuffer.getGraphics();
         this.graphics3D.bindTarget(target);
         this.graphics3D.render(this.scene);
         this.graphics3D.releaseTarget();
         this.field.background.setColorClearEnable(false);
         this.field.background.setImage(null);
         this.overlayGroup.setRenderingEnable(false);
         this.floorGroup.setRenderingEnable(floorEnabled);
         this.wallGroup.setRenderingEnable(wallEnabled);
         frameDirty = false;
      }

      // The cached image is copied to the screen every frame, whether or not it was re-baked.
      graphics.drawImage(this.frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   private void drawHud(Graphics graphics) {
      graphics.drawImage(this.barImage, 6, 6, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(0);
      graphics.setFont(IndexTable.font);
      // Score text is centred on the left bar: with a 60-pixel bar the centre x is 6 + 30 = 36.
      int halfBarWidth = this.barImage.getWidth() >> 1;
      int halfBarHeight = this.barImage.getHeight() >> 1;
      int halfFontHeight = IndexTable.font.getHeight() >> 1;
      // Four black copies offset by one pixel diagonally, then the red copy on top, outline the
      // score.
      graphics.drawString(this.playerState.score + "", 6 + halfBarWidth - 1, 6 + halfBarHeight - halfFontHeight + 1 - 1, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(this.playerState.score + "", 6 + halfBarWidth - 1, 6 + halfBarHeight - halfFontHeight + 1 + 1, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(this.playerState.score + "", 6 + halfBarWidth + 1, 6 + halfBarHeight - halfFontHeight + 1 - 1, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(this.playerState.score + "", 6 + halfBarWidth + 1, 6 + halfBarHeight - halfFontHeight + 1 + 1, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16711680);
      graphics.drawString(this.playerState.score + "", 6 + halfBarWidth, 6 + halfBarHeight - halfFontHeight + 1, Graphics.TOP | Graphics.HCENTER);
      // The right bar ends at x 170. Hearts fill it from its left edge, one pixel apart.
      graphics.drawImage(this.barImage, 170, 6, Graphics.TOP | Graphics.RIGHT);

      for(int i = 0; i < this.playerState.lives; ++i) {
         // With a 60-pixel bar and a 10-pixel heart, hearts start at x 116, 127 and 138, each one
         // pixel after the last.
         graphics.drawImage(this.heartImage, 170 - this.barImage.getWidth() + 6 + this.heartImage.getWidth() * i + i, 9, Graphics.TOP | Graphics.LEFT);
      }

      // active bonus icons blink during their last 1.5 seconds
      int iconX = 4;
      // At 1400 ms left, 1400/250 is 5 (odd), so the icon shows; at 1200 ms it is 4, so the icon
      // hides, giving 250 ms on and 250 ms off. Visible icons pack left to right 4 px apart.
      if(this.accelerateCount > 0L && (Bonus.remainingTimes[0] > 1500L || Bonus.remainingTimes[0] / 250L % 2L == 1L)) {
         graphics.drawImage(GameController.bonusImages[0], iconX, 216, Graphics.BOTTOM | Graphics.LEFT);
         iconX = iconX + GameController.bonusImages[0].getWidth() + 4;
      }

      if(this.slowCount > 0L && (Bonus.remainingTimes[1] > 1500L || Bonus.remainingTimes[1] / 250L % 2L == 1L)) {
         graphics.drawImage(GameController.bonusImages[1], iconX, 216, Graphics.BOTTOM | Graphics.LEFT);
         iconX = iconX + GameController.bonusImages[1].getWidth() + 4;
      }

      if(this.kickerCount > 0L && (Bonus.remainingTimes[3] > 1500L || Bonus.remainingTimes[3] / 250L % 2L == 1L)) {
         graphics.drawImage(GameController.bonusImages[3], iconX, 216, Graphics.BOTTOM | Graphics.LEFT);
         iconX = iconX + GameController.bonusImages[3].getWidth() + 4;
      }

      if(this.exploserCount > 0L && (Bonus.remainingTimes[4] > 1500L || Bonus.remainingTimes[4] / 250L % 2L == 1L)) {
         graphics.drawImage(GameController.bonusImages[4], iconX, 216, Graphics.BOTTOM | Graphics.LEFT);
         iconX = iconX + GameController.bonusImages[4].getWidth() + 4;
      }

      if(this.rocketCount > 0L) {
         if(Bonus.remainingTimes[5] > 1500L || Bonus.remainingTimes[5] / 250L % 2L == 1L) {
            graphics.drawImage(GameController.bonusImages[5], iconX, 216, Graphics.BOTTOM | Graphics.LEFT);
            iconX += GameController.bonusImages[5].getWidth() + 4;
         }

      }
   }

   public void spawnBullet(int type, float x, float y, float velocityY) {
      // A new Bullet is built on each call at the field height; the type argument is not used by
      // this method.
      Bullet bullet = new Bullet(this);
      bullet.setPosition(x, y, (float)Config.fieldZ);
      bullet.setVelocityY(velocityY);
      this.bullets.addElement(bullet);
   }

   public void finishLevel() {
      // When GameController.bonusesLoaded is set, clearing the level takes the demo path instead
      // of showing the results.
      if(GameController.bonusesLoaded) {
         this.onDemoExpired();
         Log.log("DEMO VERSION EXPIRED!");
         this.demoTime = 0L;
      } else {
         // Each screen change first draws the current frame into frameBuffer through redrawFrame,
         // then hands control to playerState.
         this.redrawFrame();
         this.playerState.showResults();
      }
   }

   private void onGameOver() {
      this.redrawFrame();
      this.playerState.showMenu();
   }

   public void startFreeCamera() {
      // Saves the camera orientation so restoreOrientation can bring it back. The phase stays 2
      // after that.
      this.cameraController.saveOrientation();
      this.setPhase(2);
   }

   public void restoreOrientation() {
      // Brings back the orientation kept by startFreeCamera; the phase is not changed here.
      this.cameraController.restoreOrientation();
   }

   public void startPlaying() {
      // Goes through setPhase, so every brick is settled again for the current camera.
      this.setPhase(1);
   }

   public void onTimeout() {
      // Reached when the last ball is lost with no lives left; the high-score check takes over
      // from here.
      this.redrawFrame();
      this.playerState.checkHighScore();
   }

   /**
    * Recolours active balls. Pooled balls get the colour when spawnBall takes them.
    */
   private void setColorState(int newState) {
      if(this.colorState != newState) {
         // The new state is applied to each ball before colorState is updated.
         for(int i = 0; i < this.balls.size(); ++i) {
            ((Ball)this.balls.elementAt(i)).setColor(newState);
         }

         this.colorState = newState;
      }

   }

   public void setBonusColor(int type) {
      // Type 3 gives colour state 2 and type 4 gives 0; any other type leaves the colour
      // unchanged.
      switch(type) {
      case 3:
         this.setColorState(2);
         return;
      case 4:
         this.setColorState(0);
         return;
      default:
      }
   }

   /**
    * From 0 moves to 2 while a kicker is active, else to 1. From 2 moves to 0 while an exploser is
    * active, else to 1. State 1 stays unchanged.
    */
   public void cycleColorState() {
      if(this.colorState == 0) {
         // A state left with no matching counter still active falls back to 1.
         if(this.kickerCount <= 0L) {
            this.setColorState(1);
            return;
         }

         this.setColorState(2);
      } else if(this.colorState == 2) {
         if(this.exploserCount <= 0L) {
            this.setColorState(1);
            return;
         }

         this.setColorState(0);
      }

   }

   public int getBonusCount() {
      // Counts only bonuses not yet consumed, not those in activeBonuses.
      return this.bonuses.size();
   }

   public void settleBrick(Brick brick) {
      if(brick != null) {
         boolean supported = false;
         // A brick with no previous link is always registered; only the others can be
         // unregistered.
         if(brick.getPrev() != null) {
            int tileX = brick.getTileX();
            int tileY = brick.getTileY();
            int depth = this.getChainDepth(brick);
            float projectedX = this.cameraController.getProjectedX();
            // walkChain finds the same chain depth on the tile at tileY-1; that brick must exist
            // and not be blocked at 1 before the side is checked.
            Brick below = this.walkChain(tileX, tileY - 1, depth);
            if(below != null && !below.isBlockedAt(1)) {
               float posX = brick.getPosX();
               // The side checked depends on where the brick sits against the camera's projected
               // x: left of it checks tileX+1, right of it checks tileX-1, and exactly on it needs
               // no side check. Example: at tile 5, 8 and depth 1, left of the camera, both 5, 7
               // and 6, 8 at depth 1 must pass.
               if(posX < projectedX) {
                  Brick side = this.walkChain(tileX + 1, tileY, depth);
                  if(side != null && !side.isBlockedAt(0)) {
                     brick.unregister();
                     supported = true;
                  }
               } else if(posX > projectedX) {
                  Brick side = this.walkChain(tileX - 1, tileY, depth);
                  if(side != null && !side.isBlockedAt(0)) {
                     brick.unregister();
                     supported = true;
                  }
               } else if(posX == projectedX) {
                  brick.unregister();
                  supported = true;
               }
            }
         }

         // Any failed test, including a missing neighbour, leaves the brick registered.
         if(!supported) {
            brick.register();
         }
      }

   }

   public int getChainDepth(Brick brick) {
      int depth = 0;

      // Counts how many getNext links follow this brick: a brick with two bricks after it has
      // depth 2, and the last brick in a chain has depth 0.
      for(Brick next = brick.getNext(); next != null; ++depth) {
         next = next.getNext();
      }

      return depth;
   }

   public Brick walkChain(int x, int y, int depth) {
      // Starts from the brick held in the grid slot and follows getPrev depth times. Depth 0
      // returns the grid brick itself; an empty or off-map tile, or a chain that ends early, gives
      // null.
      Brick brick = this.getBrickAt(x, y);

      while(depth > 0 && brick != null) {
         brick = brick.getPrev();
         --depth;
      }

      return brick;
   }

   /**
    * Re-settles the next brick in the chain, the same-level brick at tileY+1 and one side brick.
    * The side is tileX-1 when posX is below the projected x and tileX+1 when above, the reverse of
    * the side checked in settleBrick.
    */
   public void settleNeighbors(Brick brick) {
      int tileX = brick.getTileX();
      int tileY = brick.getTileY();
      // Depth and position are read before any settling so each neighbour is found at this brick's
      // level.
      int depth = this.getChainDepth(brick);
      float posX = brick.getPosX();
      float projectedX = this.cameraController.getProjectedX();
      Brick next = brick.getNext();
      if(next != null) {
         this.settleBrick(next);
      }

      Brick front = this.walkChain(tileX, tileY + 1, depth);
      if(front != null) {
         this.settleBrick(front);
      }

      if(posX < projectedX) {
         Brick side = this.walkChain(tileX - 1, tileY, depth);
         if(side != null) {
            this.settleBrick(side);
         }
      } else if(posX > projectedX) {
         Brick side = this.walkChain(tileX + 1, tileY, depth);
         if(side != null) {
            this.settleBrick(side);
         }
      }

   }

   public void activateNeighbors(Brick brick) {
      // Called when a brick is done: the next brick in its chain, the brick at tileY+1 and one
      // side brick are registered with no settle test. The side is chosen the same way as in
      // settleNeighbors.
      int tileX = brick.getTileX();
      int tileY = brick.getTileY();
      int depth = this.getChainDepth(brick);
      float posX = brick.getPosX();
      float projectedX = this.cameraController.getProjectedX();
      Brick next = brick.getNext();
      if(next != null) {
         next.register();
      }

      Brick front = this.walkChain(tileX, tileY + 1, depth);
      if(front != null) {
         front.register();
      }

      if(posX < projectedX) {
         Brick side = this.walkChain(tileX - 1, tileY, depth);
         if(side != null) {
            side.register();
         }
      } else if(posX > projectedX) {
         Brick side = this.walkChain(tileX + 1, tileY, depth);
         if(side != null) {
            side.register();
         }
      }

   }

   public void activateUpperNeighbors(Brick brick) {
      int tileX = brick.getTileX();
      int tileY = brick.getTileY();
      // Looks one level further along the chain, depth + 1, for the brick at tileY+1 and the side
      // brick, and leaves the next brick alone.
      int depth = this.getChainDepth(brick);
      float posX = brick.getPosX();
      float projectedX = this.cameraController.getProjectedX();
      Brick front = this.walkChain(tileX, tileY + 1, depth + 1);
      if(front != null) {
         front.register();
      }

      if(posX < projectedX) {
         Brick side = this.walkChain(tileX - 1, tileY, depth + 1);
         if(side != null) {
            side.register();
         }
      } else if(posX > projectedX) {
         Brick side = this.walkChain(tileX + 1, tileY, depth + 1);
         if(side != null) {
            side.register();
         }
      }

   }

   private void settleAllBricks() {
      // Each brick is settled against neighbours already in place, so the grid must be fully
      // loaded first.
      for(int i = 0; i < this.bricks.size(); ++i) {
         this.settleBrick((Brick)this.bricks.elementAt(i));
      }

   }

   private void clearGroup(Group group) {
      // Always removes child 0 until none remain, emptying nested groups first, depth first.
      while(group.getChildCount() > 0) {
         Node child = group.getChild(0);
         if(child instanceof Group) {
            this.clearGroup((Group)child);
         }

         group.removeChild(child);
      }

   }

   public int getBrickCount() {
      // The load-time count of kind-0 bricks, not the number of bricks still standing.
      return this.brickCount;
   }

   public void redrawFrame() {
      // Draws the full current frame into frameBuffer, then sets frameDirty so the next drawFrame
      // re-bakes the field from the scene.
      this.render(this.frameBuffer.getGraphics());
      frameDirty = true;
   }

   public Texture getItemsTexture() {
      return this.itemsTexture;
   }

   private void onDemoExpired() {
      // Draws the current frame before handing control to playerState's demo screen, as the other
      // screen changes do.
      this.redrawFrame();
      this.playerState.startDemo();
   }

   static {
      random = new Random(System.currentTimeMillis());
      // Starts dirty so the first drawFrame bakes the field into frameBuffer.
      frameDirty = true;
      // One shared effect object is passed to every Mascot render call.
      noEffect = new Effect3D(null, 0, true, null);
      tempTrans = new AffineTrans();
      shadowTrans = new AffineTrans();
      rotationAxis = new Vector3D(2365, 2365, 2365);
      zeroArray = new int[]{0, 0, 0};
      bonusUv = new int[]{16, 16, 0, 0, 0, 0, 0, 3};
      sparkUv = new int[]{32, 25, 0, 0, 0, 0, 0, 3};
      bulletUv = new int[]{3, 3, 0, 48, 128, 51, 131, 3};
   }
}
