// Stand-in for the platform's gray-upgrade callback: the upgrade service tells the listener when a
// node group of an app leaves production or a gray group becomes production.
package kd.bos.instance;

public interface MainGroupChangeListener {

    void productionToEliminateNode(String appId, String appGroup);

    void grayToProductionNode(String appId, String appGroup);
}
