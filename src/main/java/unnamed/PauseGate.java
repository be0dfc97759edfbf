package unnamed;

/**
 * A gate the game thread waits at: pause() closes it, resume() opens it again. It starts closed,
 * so the game makes no frame before the canvas has been shown.
 */
public final class PauseGate {
    private boolean paused = true;

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void waitWhilePaused() throws InterruptedException {
        while (paused) {
            wait();
        }
    }
}
