// Stand-in for the platform's lifecycle service contract: the host starts each Service once at startup and stops it at shutdown.
package kd.bos.framework.lifecycle;

public interface Service {

    String getName();

    boolean isStarted();

    void start();

    void stop();
}
