package app.core.tasks.background;

/**
 * Runs a piece of work once on its own thread, started on creation.
 */
public class BackgroundTask {

    public BackgroundTask(Runnable work) {
        new Thread(work, "BackgroundTask").start();
    }
}
