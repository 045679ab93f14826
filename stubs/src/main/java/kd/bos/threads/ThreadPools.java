// Stand-in for the platform's ThreadPools: a task handed to the pool runs at once, in the calling
// thread, so its effect is done when the caller goes on.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
