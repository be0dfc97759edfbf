/*
 * Starts the whole game at construction time. It stores two application properties in the menu's
 * PIN fields, sets up logging and the configuration, and makes the game canvas current. It then
 * starts the game thread on that canvas.
 */
package ru.lanvetia.magicball;

import javax.microedition.lcdui.Display;

import unnamed.GameCanvas;
import unnamed.GameMenu;
import unnamed.GameThread;
import unnamed.Log;
import unnamed.Config;

/**
 * The MIDlet class. Takes care of all the MIDlet life cycle.
 */
public final class MIDlet extends javax.microedition.midlet.MIDlet {

    public GameThread gameThread;
    public GameCanvas gameCanvas;

    public MIDlet() {
        GameMenu.enteredPin = getAppProperty("Code");
        GameMenu.defaultPin = getAppProperty("Short-Number");

        Log.init(this, true, 10000);

        Config.loadConfig();

        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameThread = new GameThread(gameCanvas);
        gameThread.start();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * Restarts the canvas before calling notifyDestroyed. startApp and pauseApp are left empty
     * because all setup happens in the constructor.
     */
    public void destroyApp(boolean unconditional) {
        gameCanvas.restart();
        notifyDestroyed();
    }
}
