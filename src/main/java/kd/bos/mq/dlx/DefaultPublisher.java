package kd.bos.mq.dlx;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

public class DefaultPublisher implements DLXMessagePublisher {
    @Override
    public void sendMessage(String region, String queueName, Message message, String messageId, MessageAcker messageAcker) {
        long innerId = message.getInnerId();
        byte[] bytes = MessageSerde.get().encode(message);
        /*
         *db prior，Therefore, regardless of whether the records are successfully sent to new clusters,
         * the messages have been stored in the database  according  send mode
         */
        int errorCount;
        try {
            // The record is written before any send, so a failure while moving to the new cluster
            // still leaves the message in the database.
            errorCount = MessageRecord.insert(innerId,bytes,region,queueName);
            // The ack follows only a successful insert; if the insert throws, the message is
            // denied and nothing is sent.
            ackMessage(messageAcker,messageId,1);
        }catch (Exception e){
            ackMessage(messageAcker,messageId,2);
            return;
        }
        //超过错误次数，不转移到新集群
        if(errorCount >= DLXConfig.SEND_ERROR_COUNT){
            return;
        }
        //控制并发 同步锁
        try(DLock lock = DLock.create(String.valueOf(innerId), "message migrate")) {
            // The lock is keyed on innerId, so only one instance moves a given message; if it is
            // not taken within 3000 ms, the send is skipped and the record keeps its status.
            if(lock.tryLock(3000L)) {
                try(TXHandle txHandle = TX.requiresNew()){
                    DLXProducer producer = DLXProducerFactory.getOrCreate(region,queueName, DLXConfig.getMQType(region));
                    // The status is set to 1 before the send, inside a new transaction; a send
                    // that throws rolls it back, so the record stays stored with status 0 for
                    // DLXService's scan, and the failure is only logged.
                    MessageRecord.update(1,innerId);
                    try {
                        producer.send(message);
                    } catch (Exception e) {
                        txHandle.markRollback();
                        throw e;
                    }
                }catch (Exception e){
                    ExceptionLogger.warn("migrate message fail,the message has been saved in the database",e);
                }
            }
        }
    }

    private void ackMessage(MessageAcker rabbitAck, String messageId, int type){
        if(rabbitAck != null){
            if(type == 1){
                rabbitAck.ack(messageId);
            }else if(type == 2){
                rabbitAck.deny(messageId);
            }else{
                rabbitAck.discard(messageId);
            }
        }
    }
}
