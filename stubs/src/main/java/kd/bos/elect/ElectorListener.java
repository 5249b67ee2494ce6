// Stand-in for the platform's election callback: told when this participant becomes or stops being master.
package kd.bos.elect;

public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
