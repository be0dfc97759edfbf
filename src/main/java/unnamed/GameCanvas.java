/*
 * Connects the platform's key and visibility callbacks to a GameController it creates. Key events
 * keep a mask of held action bits, and each update turns it into just-pressed and just-released
 * masks before advancing the game. Key callbacks only record state, so update must run once per
 * tick for the edge masks to refresh, and releases that arrive before update has seen a bit are
 * deferred to the next tick. Painting and visibility changes drive the PauseGate objects from
 * GameThread and the controller's music and jingle players.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.lanvetia.magicball.MIDlet;

public class GameCanvas extends BaseCanvas {
    private MIDlet midlet;
    private GameController game;
    private PauseGate painter;
    private PauseGate audio;
    /**
     * keyPressed replaces the whole mask, so only the latest key counts as held.
     */
    private int keysDown;
    private int prevKeys;
    /**
     * While above zero, presses and repeats are dropped; update lowers it by one per tick.
     */
    private int inputLockTicks;
    private int justPressed;
    private int justReleased;
    /**
     * Bits released before any update saw them; applied after the next update's edge computation.
     */
    private int pendingRelease;

    public GameCanvas(MIDlet inHost) {
        midlet = inHost;
        game = new GameController(this, midlet);
        painter = GameThread.getPainter();
        audio = GameThread.getAudio();
    }

    public void keyPressed(int keyCode) {
        int bit = 0;
        if (inputLockTicks > 0) return;
        bit = IndexTable.toGameAction(keyCode);
        keysDown = bit;
        pendingRelease = 0;
    }

    public void keyRepeated(int keyCode) {
        int bit = 0;
        if (inputLockTicks > 0) return;
        bit = IndexTable.toGameAction(keyCode);
        keysDown = bit;
    }

    public void keyReleased(int keyCode) {
        int bit = IndexTable.toGameAction(keyCode);
        // Clears at once only a bit that an update has already copied into prevKeys; a tap shorter
        // than one tick is cleared by the next update, so it is still seen once as just pressed.
        if ((prevKeys & bit) != 0) keysDown = keysDown & ~bit;
        else pendingRelease |= bit;
    }

    public void paint(Graphics g) {
        game.render(g);
        painter.resume();
    }

    public void update(long deltaMs) {
        if (inputLockTicks > 0) inputLockTicks--;
        // Edges come from comparing with the previous tick: bit 0 before and 1 now sets
        // justPressed; 1 before and 0 now sets justReleased.
        justPressed = ~prevKeys & keysDown;
        justReleased = prevKeys & ~keysDown;
        prevKeys = keysDown;
        // Deferred releases are applied only after prevKeys is copied, so a tap shorter than one
        // tick reads as pressed this tick and released the next.
        keysDown &= ~pendingRelease;
        pendingRelease = 0;
        game.update(deltaMs);
    }

    public void hideNotify() {
        audio.pause();
        game.musicPlayer.stopAll();
        game.jinglePlayer.stopAll();
        // Leaving the screen while the game state is 1 switches to the menu.
        if (game.state == 1) game.showMenu();
    }

    public void showNotify() {
        // Music restarts only if sound is enabled.
        if (game.soundEnabled) game.musicPlayer.play(game.musicTrack, -1);
        audio.resume();
    }

    public boolean isJustPressed(int key) {
        return (justPressed & key) != 0;
    }

    public boolean isJustReleased(int key) {
        return (justReleased & key) != 0;
    }

    public boolean isHeld(int key) {
        return (keysDown & key) != 0;
    }

    public void restart() {
        // Saves before the players are released.
        game.saveGame();
        game.jinglePlayer.releaseAll();
        game.musicPlayer.releaseAll();
    }

    public void exitGame() {
        midlet.destroyApp(false);
    }
}
