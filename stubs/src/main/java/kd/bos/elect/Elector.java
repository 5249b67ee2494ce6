// Stand-in for the platform's election participant. The election lives in this JVM (one node): see ElectFactory.
package kd.bos.elect;

public interface Elector {

    void registerListener(ElectorListener listener);

    // Joins the election; the first started participant of a name becomes master.
    void start();

    // Leaves the election; if this one was master, the next started participant of the name takes over.
    void stop();

    boolean isMaster();
}
