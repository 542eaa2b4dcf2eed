/* Stand-in for the host platform: thread pools; the stand-in runs each task at once. */
package kd.bos.threads;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        // The name and size are ignored, and no threads are made.
        return new ThreadPool();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
