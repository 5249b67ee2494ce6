// Stand-in for the pigeon server's answer to "is this queue sequential?".
package kd.bos.pigeon.core.data;

import java.io.Serializable;

public class PigeonSequentialDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean find;

    private String queueRealName;

    private boolean sequential;

    public void setFind(boolean find) {
        this.find = find;
    }

    public void setQueueRealName(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }
}
