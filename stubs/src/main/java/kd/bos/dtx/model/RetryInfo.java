// Stand-in for the platform's consumed-transaction marker: an id (and a second id) already consumed.
package kd.bos.dtx.model;

public class RetryInfo {

    private final String id;

    private final String id2;

    private String opCode;

    public RetryInfo(String id, String id2) {
        this.id = id;
        this.id2 = id2;
    }

    public String getId() {
        return id;
    }

    public String getId2() {
        return id2;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }
}
