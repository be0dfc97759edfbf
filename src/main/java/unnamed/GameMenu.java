/*
 * Runs a set of full-screen menus on a fixed 176 by 220 drawing area. showMenu rebuilds the item
 * list and the two soft keys for a numeric menu id, and layoutItems then measures them. update
 * turns key input into selection, scrolling or a queued action, and paint draws the backdrop,
 * framed items, scrollbar, soft keys and falling snow. Actions are stored by setPendingAction and
 * executed on the following update, where they may call GameController or show another menu.
 * Selection and scroll offset are kept per menu id, so going back to a menu restores them. The
 * constructor and then loadLayout must run before any menu is shown, because layout sizes come
 * from the loaded images.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
   /**
    * Milliseconds gathered while a scroll key is held; a step fires when it reaches the threshold,
    * and the timer then restarts from zero.
    */
   private int keyRepeatTimer;
   /**
    * 0 while the menu waits for keys; 1 from the moment setPendingAction queues an action until
    * the next update runs it.
    */
   private int phase;
   private static int borderColor = 11141120;
   private static int barColor = 11141120;
   public static String defaultPin = "1234";
   public static String enteredPin = "0000";
   /**
    * Id of the menu on screen, also the index into selectedIndices and scrollPositions.
    */
   private int menuId;
   /**
    * Set by each menu: 0 is a selectable list, 1 is scrolling text, 3 is the arrow screen, 4 is
    * the progress screen; resetMenu sets -1.
    */
   private int menuType;
   /**
    * Left and top offsets of the content area; each includes a bar image plus two frame edge
    * thicknesses.
    */
   private int leftWidth;
   private int topHeight;
   private int contentWidth;
   private int contentHeight;
   private int itemGap;
   /**
    * Width of the column that items are centered in; it shrinks by the scrollbar and gap when the
    * content overflows.
    */
   private int textWidth;
   public int scrollX;
   public int scrollY;
   public int scrollBarWidth;
   public int scrollBarHeight;
   public int thumbOffset;
   public int thumbLength;
   private int textX;
   private int textAnchor;
   /**
    * Pixel offset of the content for each menu id; it stays put when another menu is shown.
    */
   private int[] scrollPositions;
   /**
    * Sum of item heights from layoutItems; comparing it with contentHeight decides wraparound,
    * scrolling and whether a scrollbar is drawn.
    */
   private int totalHeight;
   /**
    * Widest item plus two left-edge frame widths; it sets the highlight width and the frame's left
    * position.
    */
   private int maxItemWidth;
   /**
    * Inner width of the frame; when content overflows it also covers the gap and scrollbar.
    */
   private int textAreaWidth;
   private Vector items = new Vector();
   /**
    * Action id and parameter for each item, indexed by the selected item when action 0 dispatches.
    */
   private int[] itemActions;
   private int[] itemParams;
   private int[] itemFlags;
   /**
    * Selected item for each menu id.
    */
   private int[] selectedIndices;
   private String[] softKeyLabels;
   private int[] softKeyActions;
   private int[] softKeyParams;
   /**
    * Soft key slot that key bit 4 triggers; 0 unless a menu changes it.
    */
   private int pendingSoftKey;
   private GameController game;
   private GameCanvas input;
   private int pendingAction;
   private int pendingParam;
   /**
    * When true, update skips the background drift and snow, and paint skips the ice tiles, bars
    * and snow.
    */
   private boolean needsRebuild;
   private Image topBarImage;
   private Image backgroundImage;
   private Image leftBarImage;
   private Image rightBarImage;
   private Image iceTexture;
   private int animTimer;
   /**
    * Ice tile offsets in pixels; updateAnimation moves them and keeps them within one tile.
    */
   private int textureOffsetX;
   private int textureOffsetY;
   /**
    * Horizontal drift in pixels per animation step; driftDirection flips it between -6 and 6.
    */
   private int driftSpeed;
   private int driftStep;
   private int driftTimer;
   private int driftDirection;
   private Image[] snowImages;
   /**
    * Live flakes, each an int[5]; updateSnow keeps 24 of them.
    */
   private Vector snowflakes;
   private Image[] frameImages;
   private Image softBoxLeft;
   private Image softBoxRight;
   private Image arrowLeftOn;
   private Image arrowLeftOff;
   private Image arrowRightOn;
   private Image arrowRightOff;
   private Image arrowUpOn;
   private Image arrowUpOff;
   private Image arrowDownOn;
   private Image arrowDownOff;

   /**
    * Sets up the per-menu state arrays and loads the frame, soft key box and arrow images;
    * loadLayout must follow before any menu is shown.
    */
   public GameMenu(GameController game, GameCanvas input) {
      this.phase = 0;
      this.game = game;
      this.input = input;
      this.itemActions = null;
      this.itemParams = null;
      // One slot for each menu id from 0 to 33, the highest id that showMenu handles.
      int maxMenus = 34;
      this.itemFlags = new int[maxMenus];
      this.selectedIndices = new int[maxMenus];
      this.scrollPositions = new int[maxMenus];

      for (int i = 0; i < maxMenus; ++i) {
         this.itemFlags[i] = 0;
         this.selectedIndices[i] = 0;
         this.scrollPositions[i] = 0;
      }

      // Both slots begin unbound; activateSoftKey ignores a slot with an empty label.
      this.softKeyLabels = new String[]{"", ""};
      this.softKeyActions = new int[]{-1, -1};
      this.softKeyParams = new int[]{-1, -1};

      try {
         // Indices 1 to 8 run clockwise from the top edge, from top to the top-left corner, which
         // matches how drawFrame uses them.
         this.frameImages = new Image[9];
         this.frameImages[0] = Image.createImage("/ui/frame/m.png");
         this.frameImages[1] = Image.createImage("/ui/frame/t.png");
         this.frameImages[2] = Image.createImage("/ui/frame/tr.png");
         this.frameImages[3] = Image.createImage("/ui/frame/r.png");
         this.frameImages[4] = Image.createImage("/ui/frame/br.png");
         this.frameImages[5] = Image.createImage("/ui/frame/b.png");
         this.frameImages[6] = Image.createImage("/ui/frame/bl.png");
         this.frameImages[7] = Image.createImage("/ui/frame/l.png");
         this.frameImages[8] = Image.createImage("/ui/frame/tl.png");
         this.softBoxLeft = Image.createImage("/ui/softBoxLeft.png");
         this.softBoxRight = Image.createImage("/ui/softBoxRight.png");
         this.arrowLeftOn = Image.createImage("/ui/arrow_left_on.png");
         this.arrowLeftOff = Image.createImage("/ui/arrow_left_off.png");
         this.arrowRightOn = Image.createImage("/ui/arrow_right_on.png");
         this.arrowRightOff = Image.createImage("/ui/arrow_right_off.png");
         this.arrowUpOn = Image.createImage("/ui/arrow_up_on.png");
         this.arrowUpOff = Image.createImage("/ui/arrow_up_off.png");
         this.arrowDownOn = Image.createImage("/ui/arrow_down_on.png");
         this.arrowDownOff = Image.createImage("/ui/arrow_down_off.png");
      } catch (Exception e) {
         Log.write("Error creating menu : " + e);
      }

   }

   /**
    * Loads the backdrop and snow images, works out the content area from image sizes, seeds the
    * drift, and starts a random music track when sound is on.
    */
   public void loadLayout() {
      try {
         this.topBarImage = Image.createImage("/ui/menuUp.png");
         this.leftBarImage = Image.createImage("/ui/menuLeft.png");
         this.rightBarImage = Image.createImage("/ui/menuRight.png");
         this.iceTexture = Image.createImage("/ui/iceTexture.png");
         this.snowImages = new Image[10];

         for (int i = 0; i < 10; ++i) {
            this.snowImages[i] = Image.createImage("/ui/snow/snow" + i + ".png");
         }
      } catch (Exception e) {
         Log.write("Error loading GUI : " + e);
      }

      // A fresh list each time; release drops it.
      this.snowflakes = new Vector();
      // Example: with a 20 px left bar and 4 px frame edges, leftWidth is 20 + 8 = 28.
      this.leftWidth = this.leftBarImage.getWidth() + this.frameImages[7].getWidth() * 2;
      this.topHeight = this.topBarImage.getHeight() + this.frameImages[1].getHeight() * 2;
      this.scrollBarWidth = 5;
      this.itemGap = 2;
      // Whatever is left of the 176 px width after both bars and both frame edges; with the
      // numbers above and a 20 px right bar, 176 - 28 - 20 - 8 = 120.
      this.contentWidth = 176 - this.leftWidth - this.rightBarImage.getWidth() - this.frameImages[3].getWidth() * 2;
      // Same for height, with the soft key box taking the bottom.
      this.contentHeight = 220 - this.topHeight - this.softBoxLeft.getHeight() - this.frameImages[5].getHeight() * 2;
      // Default scrollbar position at the right of the content area; layoutItems moves it next to
      // the frame.
      this.scrollX = this.leftWidth + this.contentWidth - this.scrollBarWidth;
      this.scrollY = this.topHeight;
      this.scrollBarHeight = this.contentHeight;
      // Items are drawn centered on textX.
      this.textAnchor = Graphics.TOP | Graphics.HCENTER;
      this.driftTimer = 0;
      this.animTimer = 0;
      // Drift starts moving left (driftDirection -1), and the vertical step is a fixed 3 px.
      this.driftSpeed = GameEngine.randomBelow(6) + 1;
      this.driftDirection = -1;
      this.driftStep = 3;
      // The track is stored on game so the same entry is the one loaded and played.
      if (this.game.soundEnabled) {
         this.game.musicPlayer.releaseAll();
         this.game.musicTrack = GameEngine.randomBelow(IndexTable.musicTracks.length);
         this.game.musicPlayer.load(this.game.musicTrack);
         this.game.musicPlayer.play(this.game.musicTrack, -1);
      }

   }

   /**
    * Frees the backdrop, snow and item data and releases the music. The frame and arrow images
    * from the constructor are kept, and loadLayout must run again before update or paint, since
    * both use the freed fields.
    */
   public void release() {
      this.iceTexture = null;
      this.topBarImage = null;
      this.leftBarImage = null;
      this.rightBarImage = null;
      this.backgroundImage = null;
      this.items.setSize(0);

      for (int i = 0; i < 10; ++i) {
         this.snowImages[i] = null;
      }

      this.snowImages = null;
      this.snowflakes.setSize(0);
      this.snowflakes = null;
      this.game.musicPlayer.releaseAll();
   }

   /**
    * Replaces the current menu: resetMenu clears the items and keys, the switch fills items, item
    * actions, soft keys and flags, and layoutItems measures the result. An id with no case gives
    * an empty menu with menuType -1 and unbound keys.
    */
   private void showMenu(int menuId) {
      this.menuId = menuId;
      this.resetMenu();
      int scoreColor;
      TextItem scoreName;
      TextItem scoreValue;
      switch(this.menuId) {
      case 0:
         this.menuType = 0;
         this.items.addElement(new TextItem(StringTable.strings[0], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[1], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[2], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[3], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[37], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[4], IndexTable.itemFont, 16776960));
         // Each item shows another menu (action 1) whose id is in itemParams; in trial mode the
         // first item opens menu 22 instead of 20.
         this.itemActions = new int[]{1, 1, 1, 1, 1, 1, 1};
         if (GameController.trialMode) {
            this.itemParams = new int[]{22, 2, 3, 4, 16, 6};
         } else {
            this.itemParams = new int[]{20, 2, 3, 4, 16, 6};
         }

         // Action 0 runs the selected item's own action. Every menu here that binds action 0 also
         // assigns itemActions, because resetMenu does not clear them.
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         break;
      case 2:
         this.menuType = 0;
         this.items.addElement(new TextItem(StringTable.strings[42], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[43], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[44], IndexTable.itemFont, 16776960));
         this.itemActions = new int[]{1, 1, 1};
         // Items open menus 23, 24 and 25; the right key goes back to menu 0.
         this.itemParams = new int[]{23, 24, 25};
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         this.setSoftKey(1, StringTable.strings[10], 1, 0);
         break;
      case 3:
         this.menuType = 0;
         // The items come from addStatusItems below: the first toggles sound (action 4) and the
         // second opens menu 7.
         this.itemActions = new int[]{4, 1};
         this.itemParams = new int[]{-1, 7};
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         this.setSoftKey(1, StringTable.strings[10], 1, 0);
         this.addStatusItems();
         break;
      case 4:
         this.menuType = 1;
         // Nine rows of name and score; the row at newScoreRank gets a different color, and a
         // negative rank highlights no row.
         MenuItem[][] rows = new MenuItem[9][2];

         for(int row = 0; row < 9; ++row) {
            if (row == this.game.newScoreRank) {
               scoreColor = 16777215;
            } else {
               scoreColor = 16776960;
            }

            scoreName = new TextItem(this.game.highScoreNames[row], IndexTable.textFont, scoreColor);
            rows[row][0] = scoreName;
            scoreValue = new TextItem("" + this.game.highScores[row], IndexTable.textFont, scoreColor);
            rows[row][1] = scoreValue;
         }

         this.items.addElement(new GridLayout(rows, 1, 1));
         // The left key opens menu 9; with pendingSoftKey at 1, key bit 4 works like the right key
         // and goes back to menu 0.
         this.setSoftKey(0, StringTable.strings[29], 1, 9);
         this.setSoftKey(1, StringTable.strings[10], 1, 0);
         this.pendingSoftKey = 1;
         break;
      case 6:
         this.menuType = 1;
         // Wrapped to the textWidth that resetMenu set, which already leaves room for a scrollbar.
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[5], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         // Action 2 calls exitGame; the right key goes back to menu 0.
         this.setSoftKey(0, StringTable.strings[11], 2, -1);
         this.setSoftKey(1, StringTable.strings[12], 1, 0);
         break;
      case 7:
         this.menuType = 0;
         this.items.addElement(new TextItem(StringTable.strings[20], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[21], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[22], IndexTable.itemFont, 16776960));
         // Action 6 passes the param to setLanguage and then reopens menu 3.
         this.itemActions = new int[]{6, 6, 6};
         this.itemParams = new int[]{100, 0, 1};
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         this.setSoftKey(1, StringTable.strings[10], 1, 3);
         break;
      case 8:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[25], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         // Actions 7 and 8 only switch sound on or off; neither shows another menu.
         this.setSoftKey(0, StringTable.strings[11], 7, -1);
         this.setSoftKey(1, StringTable.strings[12], 8, -1);
         break;
      case 9:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[28], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         // Action 9 resets the scores and shows the table again.
         this.setSoftKey(0, StringTable.strings[11], 9, -1);
         this.setSoftKey(1, StringTable.strings[12], 1, 4);
         this.pendingSoftKey = 1;
         break;
      case 10:
         this.menuType = 0;
         this.items.addElement(new TextItem(StringTable.strings[30], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[31], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[1], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[2], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[32], IndexTable.itemFont, 16776960));
         // In-game menu: resume via showGameScene, pause, menus 12 and 13, and returnToMenu.
         this.itemActions = new int[]{10, 11, 1, 1, 12};
         this.itemParams = new int[]{-1, -1, 12, 13, -1};
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         this.needsRebuild = true;
         // The selection goes back to the first item on every visit, unlike the other menus.
         this.selectedIndices[this.menuId] = 0;
         break;
      case 11:
         // No items: type 3 draws only the arrows. The keys keep or restore the camera view and
         // then go back to menu 10.
         this.menuType = 3;
         this.needsRebuild = true;
         this.setSoftKey(0, StringTable.strings[33], 15, -1);
         this.setSoftKey(1, StringTable.strings[34], 14, -1);
         break;
      case 12:
         this.menuType = 0;
         // Same labels as menu 2, but they lead to 26 to 28 and go back to menu 10 instead of 0.
         this.items.addElement(new TextItem(StringTable.strings[42], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[43], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[44], IndexTable.itemFont, 16776960));
         this.itemActions = new int[]{1, 1, 1};
         this.itemParams = new int[]{26, 27, 28};
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         this.setSoftKey(1, StringTable.strings[10], 1, 10);
         this.needsRebuild = true;
         break;
      case 13:
         this.menuType = 0;
         // In-game copy of menu 3; its second item opens 14.
         this.itemActions = new int[]{4, 1};
         this.itemParams = new int[]{-1, 14};
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         this.setSoftKey(1, StringTable.strings[10], 1, 10);
         this.addStatusItems();
         this.needsRebuild = true;
         break;
      case 14:
         this.menuType = 0;
         this.items.addElement(new TextItem(StringTable.strings[20], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[21], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[22], IndexTable.itemFont, 16776960));
         // In-game copy of menu 7; after setLanguage it reopens menu 13.
         this.itemActions = new int[]{13, 13, 13};
         this.itemParams = new int[]{100, 0, 1};
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         this.setSoftKey(1, StringTable.strings[10], 1, 13);
         this.needsRebuild = true;
         break;
      case 15:
         this.menuType = 1;
         // strings[35] followed by the score. The left key advances a level (action 16) and the
         // right key replays it (action 17).
         String levelLabel = StringTable.strings[35] + this.game.score;
         this.items.addElement(new TextBlock(TextWrapper.wrap(levelLabel, IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         this.setSoftKey(0, StringTable.strings[13], 16, -1);
         this.setSoftKey(1, StringTable.strings[36], 17, -1);
         this.needsRebuild = true;
         break;
      case 16:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[38], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         this.setSoftKey(1, StringTable.strings[10], 1, 0);
         break;
      case 17:
         this.menuType = 1;
         String confirmText;
         // An extra line, strings[7], is added only when newScoreRank is non-negative. The left
         // key's action 18 shows menu 30 and then calls showScores.
         if (this.game.newScoreRank >= 0) {
            confirmText = StringTable.strings[39] + this.game.score + "\n\n" + StringTable.strings[7];
            this.items.addElement(new TextBlock(TextWrapper.wrap(confirmText, IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         } else {
            confirmText = StringTable.strings[39] + this.game.score;
            this.items.addElement(new TextBlock(TextWrapper.wrap(confirmText, IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         }

         this.setSoftKey(0, StringTable.strings[13], 18, -1);
         this.needsRebuild = true;
         break;
      case 19:
         // Progress screen: update does nothing while menuType is 4, so only a showMenu call from
         // outside update takes the game off it.
         this.needsRebuild = true;
         this.menuType = 4;
         break;
      case 20:
         this.menuType = 0;

         // The list stops at the first index that isLevelUnlocked reports false, so item i stands
         // for level i and the selection can be passed as the level.
         for(int level = 0; level < this.game.levelCount && this.game.isLevelUnlocked(level); ++level) {
            // Labels count from 1: level 0 shows as strings[6] followed by " 1".
            TextItem levelEntry = new TextItem(StringTable.strings[6] + " " + (level + 1), IndexTable.itemFont, 16776960);
            this.items.addElement(levelEntry);
         }

         // The left key uses action 20 directly rather than item dispatch; that action treats the
         // selected index as the level.
         this.setSoftKey(0, StringTable.strings[9], 20, -1);
         this.setSoftKey(1, StringTable.strings[10], 1, 0);
         break;
      case 21:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[41], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         this.setSoftKey(1, StringTable.strings[10], 1, 20);
         break;
      case 22:
         this.menuType = 0;
         this.items.addElement(new TextItem(StringTable.strings[30], IndexTable.itemFont, 16776960));
         this.items.addElement(new TextItem(StringTable.strings[16], IndexTable.itemFont, 16776960));
         // The first item calls restartLevel; the second opens the level list.
         this.itemActions = new int[]{21, 1};
         this.itemParams = new int[]{-1, 20};
         this.setSoftKey(0, StringTable.strings[9], 0, -1);
         this.setSoftKey(1, StringTable.strings[10], 1, 0);
         break;
      case 23:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[45], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         this.setSoftKey(1, StringTable.strings[10], 1, 2);
         break;
      case 24:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[46], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         this.setSoftKey(1, StringTable.strings[10], 1, 2);
         break;
      case 25:
         this.menuType = 1;

         // Eight bonuses, each an icon-and-name grid row (names at strings 47 to 54) followed by a
         // wrapped description (strings 55 to 62).
         for(int bonus = 0; bonus < 8; ++bonus) {
            IconItem icon = new IconItem(GameController.bonusImages[bonus]);
            TextItem label = new TextItem(StringTable.strings[47 + bonus], IndexTable.itemFont, 16776960);
            MenuItem[][] bonusRow = new MenuItem[1][2];
            bonusRow[0][0] = icon;
            bonusRow[0][1] = label;
            this.items.addElement(new GridLayout(bonusRow, 1, 1));
            this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[55 + bonus], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         }

         this.setSoftKey(1, StringTable.strings[10], 1, 2);
         break;
      case 26:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[45], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         this.setSoftKey(1, StringTable.strings[10], 1, 12);
         this.needsRebuild = true;
         break;
      case 27:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[46], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         this.setSoftKey(1, StringTable.strings[10], 1, 12);
         this.needsRebuild = true;
         break;
      case 28:
         this.menuType = 1;

         // In-game copy of menu 25 that goes back to menu 12.
         for(int bonus = 0; bonus < 8; ++bonus) {
            IconItem newIcon = new IconItem(GameController.bonusImages[bonus]);
            TextItem newLabel = new TextItem(StringTable.strings[47 + bonus], IndexTable.itemFont, 16776960);
            MenuItem[][] newRow = new MenuItem[1][2];
            newRow[0][0] = newIcon;
            newRow[0][1] = newLabel;
            this.items.addElement(new GridLayout(newRow, 1, 1));
            this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[55 + bonus], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         }

         this.setSoftKey(1, StringTable.strings[10], 1, 12);
         this.needsRebuild = true;
         break;
      case 29:
         this.menuType = 1;
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[63], IndexTable.textFont, this.textWidth), IndexTable.textFont, 16776960));
         // Action 22 checks the high score and saves; it does not change the menu.
         this.setSoftKey(0, StringTable.strings[13], 22, -1);
         this.needsRebuild = true;
         break;
      case 30:
         this.menuType = 1;
         this.needsRebuild = true;
         // One line, the same strings[15] text that paint shows in phase 1.
         this.items.addElement(new TextItem(StringTable.strings[15], IndexTable.itemFont, 16776960));
         break;
      case 31:
         this.menuType = 1;
         Log.write("MENU_DEMO");
         // Wrapped to the full contentWidth in itemFont, unlike the other text screens.
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[64], IndexTable.itemFont, this.contentWidth), IndexTable.itemFont, 16776960));
         // The single item is bound to action 23 (the PIN check) and is reached through the left
         // key's action 0; the right key's action 12 shows menu 30 and calls returnToMenu.
         this.itemActions = new int[]{23};
         this.itemParams = new int[]{-1};
         this.setSoftKey(0, StringTable.strings[65], 0, -1);
         this.setSoftKey(1, StringTable.strings[10], 12, -1);
         this.needsRebuild = true;
         break;
      case 32:
         this.menuType = 1;
         Log.write("MENU_THANKS");
         this.items.addElement(new TextBlock(TextWrapper.wrap(StringTable.strings[68], IndexTable.itemFont, this.contentWidth), IndexTable.itemFont, 16776960));
         this.itemActions = new int[]{12};
         this.itemParams = new int[]{-1};
         this.setSoftKey(1, StringTable.strings[10], 12, -1);
         this.needsRebuild = true;
         break;
      case 33:
         this.menuType = 1;
         Log.write("MENU_SMS_ERROR");
         // Built from strings 66 and 67 with enteredPin and defaultPin between them.
         String errorText = StringTable.strings[66] + enteredPin + StringTable.strings[67] + defaultPin;
         this.items.addElement(new TextBlock(TextWrapper.wrap(errorText, IndexTable.itemFont, this.contentWidth), IndexTable.itemFont, 16776960));
         this.itemActions = new int[]{12};
         this.itemParams = new int[]{-1};
         this.setSoftKey(1, StringTable.strings[10], 12, -1);
         this.needsRebuild = true;
         break;
      default:
         break;
      }

      // Runs after the item list is final; in list menus it also recolors the selected item and
      // fixes the scroll.
      this.layoutItems();
   }

   /**
    * Called every tick. While phase is 0 it animates, handles scroll keys for the menu type, and
    * lets the soft keys queue an action. The tick after an action is queued, phase 1 runs the
    * action and returns to waiting.
    */
   public void update(long elapsedTime) {
      // The progress screen gets no animation, input or queued action handling.
      if (this.menuType != 4) {
         if (!this.needsRebuild) {
            this.updateAnimation(elapsedTime);
            this.updateSnow();
         }

         switch(this.phase) {
         case 0:
            // A fresh press primes the timer to 250 so the first step happens in this same update;
            // a held key then repeats every 250 ms in lists and every 50 ms in text.
            if (this.input.isJustPressed(16) || this.input.isJustPressed(8)) {
               this.keyRepeatTimer = 250;
            }

            switch(this.menuType) {
            case 0:
               if (this.items.size() > 0) {
                  if (this.input.isHeld(8) || this.input.isJustPressed(8)) {
                     this.keyRepeatTimer += elapsedTime;
                     if (this.keyRepeatTimer >= 250) {
                        this.keyRepeatTimer = 0;
                        this.blurItem(this.selectedIndices[this.menuId]);
                        // When the whole list fits, moving past an end wraps without any
                        // scrolling.
                        if (this.totalHeight <= this.contentHeight) {
                           if (this.selectedIndices[this.menuId] > 0) {
                              this.selectedIndices[this.menuId]--;
                           } else {
                              this.selectedIndices[this.menuId] = this.items.size() - 1;
                           }
                        } else if (this.selectedIndices[this.menuId] > 0) {
                           this.selectedIndices[this.menuId]--;
                           // The sum of the heights of the items above the new selection is that
                           // item's top.
                           int offset = 0;

                           for(int i = 0; i < this.selectedIndices[this.menuId]; ++i) {
                              offset += ((MenuItem)this.items.elementAt(i)).getHeight();
                           }

                           // Keeps one font line above the item visible. Example: with 20 px items
                           // and a 15 px font, selecting index 3 gives top 60, so a scroll above
                           // 45 becomes 45.
                           if (this.scrollPositions[this.menuId] > offset - IndexTable.itemFont.getHeight()) {
                              this.scrollPositions[this.menuId] = offset - IndexTable.itemFont.getHeight();
                              if (this.scrollPositions[this.menuId] < 0) {
                                 this.scrollPositions[this.menuId] = 0;
                              }
                           }
                        } else {
                           this.selectedIndices[this.menuId] = this.items.size() - 1;
                           // Wrapping to the last item scrolls to the bottom; totalHeight plus a
                           // font line minus contentHeight is always above the clamp, so the
                           // result is totalHeight - contentHeight.
                           this.scrollPositions[this.menuId] = this.totalHeight + IndexTable.itemFont.getHeight() - this.contentHeight;
                           if (this.scrollPositions[this.menuId] > this.totalHeight - this.contentHeight) {
                              this.scrollPositions[this.menuId] = this.totalHeight - this.contentHeight;
                           }
                        }

                        this.focusItem(this.selectedIndices[this.menuId]);
                        this.updateScrollbar();
                     }
                  }

                  if (this.input.isHeld(16) || this.input.isJustPressed(16)) {
                     this.keyRepeatTimer += elapsedTime;
                     if (this.keyRepeatTimer >= 250) {
                        this.keyRepeatTimer = 0;
                        this.blurItem(this.selectedIndices[this.menuId]);
                        if (this.totalHeight <= this.contentHeight) {
                           if (this.selectedIndices[this.menuId] < this.items.size() - 1) {
                              this.selectedIndices[this.menuId]++;
                           } else {
                              this.selectedIndices[this.menuId] = 0;
                           }
                        } else if (this.selectedIndices[this.menuId] < this.items.size() - 1) {
                           this.selectedIndices[this.menuId]++;
                           int offset = 0;

                           // Summing through the selected item itself gives its bottom edge.
                           for(int j = 0; j < this.selectedIndices[this.menuId] + 1; ++j) {
                              offset += ((MenuItem)this.items.elementAt(j)).getHeight();
                           }

                           // Scrolls so the bottom plus one font line lands at the bottom of the
                           // view. Example: bottom 180, font 15 and view 140 give scroll 55,
                           // capped at the maximum.
                           if (this.scrollPositions[this.menuId] + this.contentHeight < offset + IndexTable.itemFont.getHeight()) {
                              this.scrollPositions[this.menuId] = offset + IndexTable.itemFont.getHeight() - this.contentHeight;
                              if (this.scrollPositions[this.menuId] > this.totalHeight - this.contentHeight) {
                                 this.scrollPositions[this.menuId] = this.totalHeight - this.contentHeight;
                              }
                           }
                        } else {
                           // Wrapping to the first item also jumps back to the top.
                           this.selectedIndices[this.menuId] = 0;
                           this.scrollPositions[this.menuId] = 0;
                        }

                        this.focusItem(this.selectedIndices[this.menuId]);
                        this.updateScrollbar();
                     }
                  }
               }
               break;
            case 1:
               // Text screens scroll only when their content is taller than the view.
               if (this.items.size() > 0 && this.totalHeight > this.contentHeight) {
                  if (this.input.isHeld(8) || this.input.isJustPressed(8)) {
                     this.keyRepeatTimer += elapsedTime;
                     if (this.keyRepeatTimer >= 50) {
                        this.keyRepeatTimer = 0;
                        if (this.scrollPositions[this.menuId] > 0) {
                           // Moves 6 px per step and stops at 0.
                           this.scrollPositions[this.menuId] -= 6;
                           if (this.scrollPositions[this.menuId] < 0) {
                              this.scrollPositions[this.menuId] = 0;
                           }
                        }

                        this.updateScrollbar();
                     }
                  }

                  if (this.input.isHeld(16) || this.input.isJustPressed(16)) {
                     this.keyRepeatTimer += elapsedTime;
                     if (this.keyRepeatTimer >= 50) {
                        this.keyRepeatTimer = 0;
                        // The lowest stop is totalHeight - 1 - contentHeight.
                        if (this.scrollPositions[this.menuId] < this.totalHeight - 1 - this.contentHeight) {
                           this.scrollPositions[this.menuId] += 6;
                           if (this.scrollPositions[this.menuId] > this.totalHeight - 1 - this.contentHeight) {
                              this.scrollPositions[this.menuId] = this.totalHeight - 1 - this.contentHeight;
                           }
                        }

                        this.updateScrollbar();
                     }
                  }
               }
            }

            // Key bit 1 triggers the left slot, bits 2 and 4194304 trigger the right slot, and bit
            // 4 triggers whichever slot pendingSoftKey names.
            if (this.input.isJustPressed(1)) {
               this.activateSoftKey(0);
            }

            if (this.input.isJustPressed(2) || this.input.isJustPressed(4194304)) {
               this.activateSoftKey(1);
            }

            if (this.input.isJustPressed(4)) {
               this.activateSoftKey(this.pendingSoftKey);
            }
            break;
         case 1:
            // phase is reset after the action, so a menu shown by the action starts out waiting
            // for input.
            this.performAction(this.pendingAction, this.pendingParam);
            this.phase = 0;
         }

      }
   }

   /**
    * Draws in layers: ice tiles and bars when not suppressed, then the content for the current
    * phase and menu type, then the soft keys, and snow on top.
    */
   public void paint(Graphics g) {
      g.setClip(0, 0, 176, 220);
      if (!this.needsRebuild) {
         // Tiles start one tile before the drift offset; since the offset stays within one tile
         // either way, the grid always covers the left and top edges.
         int iceCubeHeight = this.iceTexture.getHeight();

         for(int y = this.textureOffsetY - iceCubeHeight; y < 220; y += iceCubeHeight) {
            int iceCubeWidth = this.iceTexture.getWidth();

            for(int x = this.textureOffsetX - iceCubeWidth; x < 176; x += iceCubeWidth) {
               g.drawImage(this.iceTexture, x, y, Graphics.TOP | Graphics.LEFT);
            }
         }

         // The bars are drawn over the tiles at the screen edges.
         g.drawImage(this.leftBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         g.drawImage(this.rightBarImage, 176, 0, Graphics.TOP | Graphics.RIGHT);
         g.drawImage(this.topBarImage, this.leftBarImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
      }

      switch(this.phase) {
      case 0:
         switch(this.menuType) {
         case 3:
            // Each arrow is lit while its key bit is held: 32 left, 64 right, 8 up, 16 down.
            if (this.input.isHeld(32)) {
               g.drawImage(this.arrowLeftOn, 1, 110, Graphics.VCENTER | Graphics.LEFT);
            } else {
               g.drawImage(this.arrowLeftOff, 1, 110, Graphics.VCENTER | Graphics.LEFT);
            }

            if (this.input.isHeld(64)) {
               g.drawImage(this.arrowRightOn, 175, 110, Graphics.VCENTER | Graphics.RIGHT);
            } else {
               g.drawImage(this.arrowRightOff, 175, 110, Graphics.VCENTER | Graphics.RIGHT);
            }

            if (this.input.isHeld(8)) {
               g.drawImage(this.arrowUpOn, 88, 1, Graphics.TOP | Graphics.HCENTER);
            } else {
               g.drawImage(this.arrowUpOff, 88, 1, Graphics.TOP | Graphics.HCENTER);
            }

            if (this.input.isHeld(16)) {
               g.drawImage(this.arrowDownOn, 88, 219, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
               g.drawImage(this.arrowDownOff, 88, 219, Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;
         case 4:
            g.setColor(51);
            g.fillRect(0, 0, 176, 220);
            this.drawFrame(g);
            g.setFont(IndexTable.itemFont);
            // The label sits one font line above the bar track.
            drawShadowedText(g, StringTable.strings[15], this.leftWidth + (this.contentWidth >> 1), this.topHeight + (this.contentHeight >> 1) - IndexTable.itemFont.getHeight(), Graphics.TOP | Graphics.HCENTER, 16776960, 11141120);
            g.setColor(12656908);
            g.fillRect(8, this.topHeight + (this.contentHeight >> 1), 160, IndexTable.itemFont.getHeight());
            int width = 160;
            int barWidth;
            if (this.game.transitionFrame > 0) {
               // Scales transitionFrame against 31 in 10-bit fixed point. Example: 160 << 10 / 31
               // = 5285; frame 16 gives 5285 * 16 >> 10 = 82 px, and frame 31 gives 159 px, which
               // fits inside the 160 px track.
               barWidth = (width << 10) / 31 * this.game.transitionFrame >> 10;
            } else {
               barWidth = 0;
            }

            g.setColor(5113856);
            g.fillRect(9, this.topHeight + (this.contentHeight >> 1) + 1, barWidth, IndexTable.itemFont.getHeight() - 2);
            break;
         default:
            this.drawFrame(g);
            g.setClip(0, this.topHeight, 176, this.contentHeight);
            int yOffset = 0;
            int yPosition = 0;
            if (this.totalHeight < this.contentHeight) {
               // Content shorter than the view is centered vertically.
               yPosition = (this.contentHeight - this.totalHeight) / 2;
            }

            for(int i = 0; i < this.items.size(); ++i) {
               MenuItem item = (MenuItem)this.items.elementAt(i);
               // Each item's top is the content top plus the centering offset plus the heights
               // above it, minus the scroll; items that isVisible rejects are skipped but still
               // advance yOffset.
               if (item.isVisible(this.topHeight + yPosition + (yOffset - this.scrollPositions[this.menuId]), this.topHeight, this.contentHeight)) {
                  // In lists the selected item gets a filled bar of the frame's inner width behind
                  // it, at the same x as drawFrame uses.
                  if (this.menuType == 0 && this.selectedIndices[this.menuId] == i) {
                     g.setColor(11141120);
                     g.fillRect(this.leftWidth + (this.textWidth >> 1) - (this.maxItemWidth >> 1), this.topHeight + yPosition + (yOffset - this.scrollPositions[this.menuId]), this.maxItemWidth, item.getHeight());
                  }

                  item.paint(g, this.textX, this.topHeight + yPosition + (yOffset - this.scrollPositions[this.menuId]), this.textAnchor);
               }

               yOffset += item.getHeight();
            }

            g.setClip(0, 0, 176, 220);
            // The scrollbar appears only when content overflows; the thumb is inset 2 px inside
            // the outline.
            if (this.totalHeight > this.contentHeight) {
               g.setColor(borderColor);
               g.drawRect(this.scrollX, this.scrollY, this.scrollBarWidth, this.scrollBarHeight - 1);
               g.setColor(barColor);
               g.fillRect(this.scrollX + 2, this.scrollY + 2 + this.thumbOffset, this.scrollBarWidth - 3, this.thumbLength);
            }
         }

         if (this.menuType != 4) {
            g.setFont(IndexTable.softKeyFont);
            g.setColor(16776960);
            // Each label is centered in its box, vertically on the middle of the box.
            if (this.softKeyLabels[0] != "" && this.softKeyLabels[0] != null) {
               g.drawImage(this.softBoxLeft, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
               g.drawString(this.softKeyLabels[0], this.softBoxLeft.getWidth() >> 1, 220 - (this.softBoxLeft.getHeight() >> 1) - (IndexTable.softKeyFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }

            if (this.softKeyLabels[1] != "" && this.softKeyLabels[1] != null) {
               g.drawImage(this.softBoxRight, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
               g.drawString(this.softKeyLabels[1], 176 - (this.softBoxLeft.getWidth() >> 1), 220 - (this.softBoxLeft.getHeight() >> 1) - (IndexTable.softKeyFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
         }
         break;
      case 1:
         // While an action waits for the next update, only the frame and the strings[15] message
         // are drawn.
         this.drawFrame(g);
         g.setFont(IndexTable.itemFont);
         drawShadowedText(g, StringTable.strings[15], this.leftWidth + (this.contentWidth >> 1), this.topHeight + (this.contentHeight >> 1) - (IndexTable.itemFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER, 16776960, 11141120);
      }

      if (!this.needsRebuild) {
         // Snow is drawn last so it falls over the menu as well.
         this.drawSnow(g);
      }

   }

   public void showMainMenu() {
      this.showMenu(0);
   }

   /**
    * Runs nothing now: the action runs on the next update, and a paint in between shows the phase
    * 1 message.
    */
   private void setPendingAction(int action, int param) {
      this.pendingAction = action;
      this.pendingParam = param;
      this.phase = 1;
   }

   /**
    * Carries out one action id; many end by showing another menu, and the rest call into
    * GameController.
    */
   private void performAction(int action, int param) {
      switch(action) {
      case 0:
         // Action 0 looks up the selected item's action and runs it again with the item's param,
         // or with the passed param when itemParams is null.
         int id = this.itemActions[this.selectedIndices[this.menuId]];
         if (this.itemParams != null) {
            param = this.itemParams[this.selectedIndices[this.menuId]];
         }

         this.performAction(id, param);
         break;
      case 1:
         this.showMenu(param);
         break;
      case 2:
         this.game.exitGame();
         break;
      case 3:
         this.game.startGame(this.game.currentLevel);
         break;
      case 4:
         if (this.game.soundEnabled) {
            this.game.stopSound();
         } else {
            this.game.startSound();
         }

         // Rebuilding the current menu updates the sound status text from addStatusItems, and the
         // selection is kept because it is stored per menu.
         this.showMenu(this.menuId);
         break;
      case 6:
         this.game.setLanguage(param);
         this.showMenu(3);
         break;
      case 7:
         this.game.setSoundEnabled(true);
         break;
      case 8:
         this.game.setSoundEnabled(false);
         break;
      case 9:
         this.game.resetHighScores();
         this.showMenu(4);
         break;
      case 10:
         this.game.showGameScene();
         break;
      case 11:
         this.showMenu(11);
         this.game.showPause();
         break;
      case 12:
         // Shows menu 30's single message line before handing control to returnToMenu.
         this.showMenu(30);
         this.game.returnToMenu();
         break;
      case 13:
         this.game.setLanguage(param);
         this.showMenu(13);
         break;
      case 14:
         this.game.restoreCameraView();
         this.showMenu(10);
         break;
      case 15:
         this.game.keepCameraView();
         this.showMenu(10);
         break;
      case 16:
         // The last level has index levelCount - 1; past it, menu 29 is shown instead of
         // advancing.
         if (this.game.currentLevel < this.game.levelCount - 1) {
            // Order matters: the level index advances first, so unlockLevel, startTrialLevel and
            // saveGame all see the new level.
            ++this.game.currentLevel;
            this.game.unlockLevel(this.game.currentLevel);
            this.game.startTrialLevel(this.game.currentLevel);
            this.game.saveGame();
         } else {
            this.showMenu(29);
         }
         break;
      case 17:
         this.game.startTrialLevel(this.game.currentLevel);
         break;
      case 18:
         this.showMenu(30);
         this.game.showScores();
         break;
      case 20:
         // The selected index is the level number, as menu 20 lists levels from 0 in order.
         if (!this.game.isLevelUnlocked(this.selectedIndices[this.menuId])) {
            this.showMenu(21);
         } else {
            this.game.startGame(this.selectedIndices[this.menuId]);
         }
         break;
      case 21:
         this.game.restartLevel();
         break;
      case 22:
         this.game.checkHighScore();
         this.game.saveGame();
         break;
      case 23:
         // A match shows menu 32 and a mismatch shows menu 33, which prints both values.
         if (PinChecker.matches(enteredPin, defaultPin)) {
            this.showMenu(32);
         } else {
            this.showMenu(33);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Binds one soft key slot (0 left, 1 right) to a label and the action and param it queues.
    */
   private void setSoftKey(int slot, String label, int action, int param) {
      this.softKeyLabels[slot] = label;
      this.softKeyActions[slot] = action;
      this.softKeyParams[slot] = param;
   }

   /**
    * Slots cleared by resetMenu are skipped, so pressing an unbound key queues nothing.
    */
   private void activateSoftKey(int slot) {
      if (this.softKeyLabels[slot] != "") {
         this.setPendingAction(this.softKeyActions[slot], this.softKeyParams[slot]);
      }

   }

   /**
    * Scales scroll and view sizes to the track, which is 3 px shorter than the bar. Example: bar
    * 100, total 200, scroll 50 gives offset 50 * 97 / 200 = 24 and length 100 * 97 / 200 = 48.
    */
   private void updateScrollbar() {
      if (this.totalHeight > this.contentHeight) {
         this.thumbOffset = this.scrollPositions[this.menuId] * (this.scrollBarHeight - 3) / this.totalHeight;
         this.thumbLength = this.contentHeight * (this.scrollBarHeight - 3) / this.totalHeight;
      } else {
         this.thumbOffset = 0;
         this.thumbLength = this.scrollBarHeight - 3;
      }

   }

   /**
    * The cast means every item in a list menu must implement Colorable, or layoutItems and the
    * scroll keys throw ClassCastException.
    */
   private void focusItem(int itemId) {
      ((Colorable)this.items.elementAt(itemId)).setColor(16776960);
   }

   private void blurItem(int itemId) {
      ((Colorable)this.items.elementAt(itemId)).setColor(16776960);
   }

   /**
    * Clears the items and both soft keys and restores the default geometry. itemActions,
    * itemParams, the selection and the scroll are left as they were.
    */
   private void resetMenu() {
      this.scrollX = this.leftWidth + this.contentWidth - this.scrollBarWidth;
      // The narrow width is the one showMenu wraps text blocks to, before it is known whether a
      // scrollbar is needed.
      this.textWidth = this.contentWidth - this.scrollBarWidth - this.itemGap;
      this.textX = this.leftWidth + (this.textWidth >> 1);
      this.items.setSize(0);
      this.setSoftKey(0, "", -1, -1);
      this.setSoftKey(1, "", -1, -1);
      this.pendingSoftKey = 0;
      this.menuType = -1;
      this.needsRebuild = false;
   }

   /**
    * Measures the items, picks the column width depending on whether they overflow, places the
    * scrollbar, and brings the selection and scroll of the current menu into a valid state.
    */
   private void layoutItems() {
      this.totalHeight = 0;
      this.maxItemWidth = 0;

      for(int i = 0; i < this.items.size(); ++i) {
         MenuItem item = (MenuItem)this.items.elementAt(i);
         this.totalHeight += item.getHeight();
         if (item.getWidth() > this.maxItemWidth) {
            this.maxItemWidth = item.getWidth();
         }
      }

      // Widens the measure by two frame edges so the highlight and frame clear the widest item.
      this.maxItemWidth += this.frameImages[7].getWidth() * 2;
      if (this.totalHeight <= this.contentHeight) {
         this.textWidth = this.contentWidth;
         this.textAreaWidth = this.maxItemWidth;
      } else {
         this.textWidth = this.contentWidth - this.scrollBarWidth - this.itemGap;
         this.textAreaWidth = this.maxItemWidth + this.itemGap + this.scrollBarWidth;
      }

      this.textX = this.leftWidth + (this.textWidth >> 1);
      // Places the scrollbar just right of the centered frame: half the frame's width from textX,
      // plus the gap.
      this.scrollX = this.textX + (this.maxItemWidth >> 1) + this.itemGap;
      if (this.menuType == 0) {
         if (this.items.size() > 0) {
            this.focusItem(this.selectedIndices[this.menuId]);
         }

         // A negative stored scroll is replaced by one that shows the selected item one font line
         // below the top, clamped between 0 and totalHeight - contentHeight.
         if (this.scrollPositions[this.menuId] < 0) {
            if (this.totalHeight > this.contentHeight) {
               int yPosition = 0;

               for(int i = 0; i < this.selectedIndices[this.menuId]; ++i) {
                  yPosition += ((MenuItem)this.items.elementAt(i)).getHeight();
               }

               this.scrollPositions[this.menuId] = yPosition - IndexTable.itemFont.getHeight();
               if (this.scrollPositions[this.menuId] < 0) {
                  this.scrollPositions[this.menuId] = 0;
               }

               if (this.scrollPositions[this.menuId] > this.totalHeight - this.contentHeight) {
                  this.scrollPositions[this.menuId] = this.totalHeight - this.contentHeight;
               }
            } else {
               this.scrollPositions[this.menuId] = 0;
            }
         }
      }

      // Text screens always open at the top.
      if (this.menuType == 1) {
         this.scrollPositions[this.menuId] = 0;
      }

      this.updateScrollbar();
   }

   /**
    * Adds the two items for menus 3 and 13: a status line made of strings[18] and a bracketed on
    * or off label chosen from soundEnabled, and then strings[17].
    */
   private void addStatusItems() {
      String prefix = StringTable.strings[18] + ": ";
      String offLabel = StringTable.strings[17];
      String onLabel = "[" + StringTable.strings[23] + "]";
      String closeLabel = "[" + StringTable.strings[24] + "]";
      String statusText;
      if (this.game.soundEnabled) {
         statusText = prefix + onLabel;
      } else {
         statusText = prefix + closeLabel;
      }

      this.items.addElement(new TextItem(statusText, IndexTable.itemFont, 16776960));
      this.items.addElement(new TextItem(offLabel, IndexTable.itemFont, 16776960));
   }

   /**
    * Two timers: every 200 ms the horizontal drift changes by one, and every 50 ms the tile
    * offsets move by the current drift.
    */
   private void updateAnimation(long elapsedTime) {
      this.driftTimer += elapsedTime;
      if (this.driftTimer >= 200) {
         this.driftTimer = 0;
         this.driftSpeed += this.driftDirection;
         // Reversing at the limits keeps the drift between -6 and 6. Example: from 3 it drops one
         // each 200 ms to -6, then climbs back to 6.
         if (this.driftSpeed <= -6 || this.driftSpeed >= 6) {
            this.driftDirection *= -1;
         }
      }

      this.animTimer += elapsedTime;
      if (this.animTimer >= 50) {
         this.animTimer = 0;
         this.textureOffsetX += this.driftSpeed;
         this.textureOffsetY += this.driftStep;
         if (this.textureOffsetX <= this.iceTexture.getWidth() || this.textureOffsetX >= this.iceTexture.getWidth()) {
            // Java's % keeps the sign, so the offset stays strictly between minus and plus one
            // tile width, which the tiling loop in paint relies on.
            this.textureOffsetX %= this.iceTexture.getWidth();
         }

         if (this.textureOffsetY <= this.iceTexture.getHeight() || this.textureOffsetY >= this.iceTexture.getHeight()) {
            this.textureOffsetY %= this.iceTexture.getHeight();
         }
      }

   }

   // Each flake is {imageIndex, x, y, dx, dy}, with positions and speeds in 22.10 fixed point.
   private void updateSnow() {
      int i;
      int[] flake;
      // Moves every flake by its speed, removes those that have left the screen on any side, and
      // tops the list back up.
      for(i = 0; i < this.snowflakes.size(); ++i) {
         flake = (int[])this.snowflakes.elementAt(i);
         flake[1] += flake[3];
         // Vertical motion adds a random jitter of up to 255 fixed-point units on top of the
         // flake's own speed.
         flake[2] += flake[4] + GameEngine.randomBelow(256);
         if (flake[1] >> 10 > 176 || (flake[1] >> 10) + this.snowImages[flake[0]].getWidth() < 0 || flake[2] >> 10 > 220 || (flake[2] >> 10) + this.snowImages[flake[0]].getHeight() < 0) {
            this.snowflakes.removeElementAt(i);
            // Steps back so the element that slid into this index is not skipped.
            --i;
         }
      }

      while(this.snowflakes.size() < 24) {
         flake = new int[5];
         flake[0] = GameEngine.randomBelow(10);
         // Picks a random x that keeps the whole flake within the 176 px width, stored in fixed
         // point.
         flake[1] = GameEngine.randomBelow(176 - this.snowImages[flake[0]].getWidth()) << 10;
         // Subtraction binds before the shift, so y is (1 - height) << 10 and only the flake's
         // bottom pixel starts on screen.
         flake[2] = 1 - this.snowImages[flake[0]].getHeight() << 10;
         // Likewise (random - 512) >> 2, so a result of 0 gives -128, a drift of one eighth of a
         // pixel left per update.
         flake[3] = GameEngine.randomBelow(1024) - 512 >> 2;
         flake[4] = GameEngine.randomBelow(1024);
         this.snowflakes.addElement(flake);
      }

   }

   private void drawSnow(Graphics g) {
      for(int i = 0; i < this.snowflakes.size(); ++i) {
         int[] flake = (int[])this.snowflakes.elementAt(i);
         // Shifting right by 10 turns the fixed-point position into pixels.
         g.drawImage(this.snowImages[flake[0]], flake[1] >> 10, flake[2] >> 10, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Draws a framed panel: the corners outside the rectangle, the edge tiles along each side, and
    * a solid fill inside.
    */
   private void drawFrame(Graphics g) {
      int frameWidth = this.frameImages[8].getWidth();
      int frameHeight = this.frameImages[8].getHeight();
      int x;
      int y;
      int targetWidth;
      int targetHeight;
      if (this.menuType == 4) {
         // The progress screen's frame spans the full width between the two corner widths.
         x = frameWidth;
         y = this.topHeight;
         targetWidth = 176 - frameWidth * 2;
         targetHeight = this.contentHeight;
      } else {
         // Centered on textX, matching the selection highlight in paint.
         x = this.leftWidth + (this.textWidth >> 1) - (this.maxItemWidth >> 1);
         targetWidth = this.textAreaWidth;
         if (this.totalHeight < this.contentHeight) {
            // Short content gets a frame just tall enough for it, centered vertically.
            y = this.topHeight + (this.contentHeight >> 1) - (this.totalHeight >> 1);
            targetHeight = this.totalHeight;
         } else {
            y = this.topHeight;
            targetHeight = this.contentHeight;
         }
      }

      // The anchors put each corner just outside its corner of the rectangle.
      g.drawImage(this.frameImages[8], x, y, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawImage(this.frameImages[2], x + targetWidth, y, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(this.frameImages[4], x + targetWidth, y + targetHeight, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.frameImages[6], x, y + targetHeight, Graphics.TOP | Graphics.RIGHT);

      // Clipping to the rectangle's height stops the last side tile from running past the corners.
      g.setClip(x - frameWidth, y, targetWidth + frameWidth * 2, targetHeight);
      for(int scanY = y; scanY < y + targetHeight; scanY += frameHeight) {
         g.drawImage(this.frameImages[7], x, scanY, Graphics.TOP | Graphics.RIGHT);
         g.drawImage(this.frameImages[3], x + targetWidth, scanY, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(x, y - frameHeight, targetWidth, targetHeight + frameHeight * 2);
      for(int scanX = x; scanX < x + targetWidth; scanX += frameWidth) {
         g.drawImage(this.frameImages[1], scanX, y, Graphics.BOTTOM | Graphics.LEFT);
         g.drawImage(this.frameImages[5], scanX, y + targetHeight, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(3084360);
      // The fill comes after the edges; since the edges lie outside the rectangle, they are not
      // painted over.
      g.fillRect(x, y, targetWidth, targetHeight);
   }

   /**
    * Draws the text four times at diagonal 1 px offsets in the shadow color and then on top in the
    * text color, which gives it a thin outline.
    */
   public static void drawShadowedText(Graphics g, String text, int x, int y, int anchor, int textColor, int shadowColor) {
      g.setColor(shadowColor);
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(textColor);
      g.drawString(text, x, y, anchor);
   }

   public void openOptions() {
      // Menu 8's two soft keys call setSoundEnabled with true and false.
      this.showMenu(8);
   }

   public void openLoading() {
      // Shows the progress screen, which stays until something else calls showMenu.
      this.showMenu(19);
   }

   public void openSelector() {
      // Shows the high score table, marking the row at newScoreRank.
      this.showMenu(4);
   }

   public void openGameMenu() {
      // Opens the in-game menu with its selection reset to the first item.
      this.showMenu(10);
   }

   public void startDemo() {
      Log.write("demo()");
      // Shows menu 31, whose left key leads to the PIN check.
      this.showMenu(31);
   }

   public void openResult() {
      // Shows the score screen with next-level and replay keys.
      this.showMenu(15);
   }

   public void openConfirm() {
      // Shows the final score, with an extra line when a high score rank is set.
      this.showMenu(17);
   }
}
