// Stand-in for the distributed-transaction service's simple EC: one a database transaction (TX), with
// an xid (dBTxIdXidCache). register keeps the message (a kd.bos.mq.support.Message carrying its region,
// real queue name and route key); when the transaction commits, the stand-in does the service's part and
// sends each kept message, with kdtxId = the xid and seq = 1, 2, ..., through the module's own publisher
// of its region ($$publishConfirm of the encoded message); on rollback it drops them. The service runs in
// this JVM: a send that fails is logged, not retried.
package kd.bos.kdtx.sdk.session.simpleec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

public class SimpleECSession {

    private static final Log log = LogFactory.getLog(SimpleECSession.class);

    public static final Map<Long, String> dBTxIdXidCache = new ConcurrentHashMap<>();

    private final String xid = String.valueOf(ID.genLongId());

    private final List<Message> messages = new ArrayList<>();

    public SimpleECSession() {
        long dbTxId = TX.__getTXContext().id();
        dBTxIdXidCache.put(dbTxId, xid);
        TX.addCommitListener(new CommitListener() {
            public void onCommitted() {
                dBTxIdXidCache.remove(dbTxId);
                send();
            }

            public void onRollbacked() {
                dBTxIdXidCache.remove(dbTxId);
                messages.clear();
            }
        });
    }

    // The commit listener of the thread's transaction tells the outcome, so the route is not kept.
    public void setDbRoute(DBRoute dbRoute) {
    }

    public void register(String cloudId, String appId, String service, Object param, List<String> businessParams) {
        messages.add((Message) param);
    }

    private void send() {
        long seq = 0;
        for (Message message : messages) {
            message.setKdtxId(xid);
            message.setSeq(++seq);
            try {
                MessagePublisher publisher = MQFactory.get().$createPublisherWithRealQueueName(message.getRegion(),
                        message.getRealQueueName());
                try {
                    publisher.$$publishConfirm(MessageSerde.get().encode(message));
                } finally {
                    publisher.close();
                }
            } catch (Exception e) {
                log.error("simple EC " + xid + " send " + seq + " to " + message.getRealQueueName() + " fail", e);
            }
        }
        messages.clear();
    }
}
