package unnamed;

/**
 * A gate the game thread waits at: pause() closes it, resume() opens it again.
 */
public final class Player2 {
    private boolean paused;

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void waitWhilePaused() throws InterruptedException {
        while (paused) {
            wait();
        }
    }
}
