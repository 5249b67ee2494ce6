// Stand-in for the pigeon server's delivery notice: the id of a claimed message row and its table kind
// (kd.bos.pigeon.core.support.MessageTable description).
package kd.bos.pigeon.core.data;

public class PigeonMessageDTO {

    private final long id;

    private final String messageTable;

    public PigeonMessageDTO(long id, String messageTable) {
        this.id = id;
        this.messageTable = messageTable;
    }

    public long getId() {
        return id;
    }

    public String getMessageTable() {
        return messageTable;
    }
}
