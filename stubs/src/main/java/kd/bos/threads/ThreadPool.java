/* Stand-in for the host platform: a thread pool; the stand-in runs each task at once. */
package kd.bos.threads;

public class ThreadPool {
    public void execute(Runnable task) {
        // Runs the task on the caller's thread before returning, where a real pool uses its own
        // threads.
        task.run();
    }
}
