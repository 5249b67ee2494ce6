// Stand-in for the platform's produced-transaction marker: the xid written inside the producer's transaction.
package kd.bos.dtx;

public class XidInfo {

    private final String xid;

    private final String opCode;

    public XidInfo(String xid, String opCode) {
        this.xid = xid;
        this.opCode = opCode;
    }

    public String getXid() {
        return xid;
    }

    public String getOpCode() {
        return opCode;
    }
}
