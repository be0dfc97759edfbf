package unnamed;

/**
 * The game loop. Each frame updates the canvas with the milliseconds since the last frame,
 * repaints it and waits until paint has drawn the frame. It stands still while the audio gate is
 * paused, that is until the canvas is shown and while it is hidden.
 */
public final class GameThread extends Thread {
    private static final int FRAME_MS = 40;
    private static PauseGate painter = new PauseGate();
    private static PauseGate audio = new PauseGate();
    private GameCanvas gameCanvas;

    public GameThread(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
    }

    public static PauseGate getPainter() {
        return painter;
    }

    public static PauseGate getAudio() {
        return audio;
    }

    public void run() {
        try {
            // No update before the canvas has been painted once: the phone paints only the
            // current MIDlet's screen, and finds a MIDlet's resources only once it is current.
            while (painter.isPaused()) {
                gameCanvas.repaint();
                Thread.sleep(FRAME_MS);
            }
            long last = System.currentTimeMillis();
            while (true) {
                audio.waitWhilePaused();
                long now = System.currentTimeMillis();
                painter.pause();
                gameCanvas.update(now - last);
                last = now;
                gameCanvas.repaint();
                painter.waitWhilePaused();
                long rest = FRAME_MS - (System.currentTimeMillis() - now);
                if (rest > 0) {
                    Thread.sleep(rest);
                }
            }
        } catch (InterruptedException e) {
            Log.log("GameThread : " + e);
        }
    }
}
