/* Stand-in for the host platform: the thread service; the stand-in runs the task at once. */
package kd.bos.ext.fi.thread;

public class ThreadService {
    public static void execute(Runnable task, TaskType type) {
        task.run();
    }
}
