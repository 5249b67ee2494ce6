// Stand-in for the platform's named thread pool handle.
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable task);
}
