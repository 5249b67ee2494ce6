/*
 * Moves messages held in the pigeon database store back to the region's original publisher during
 * failover recovery. The expected order is init, getBatchMessageList, move, afterMove. init
 * obtains the origin publisher. getBatchMessageList deletes finished records once per task
 * instance, then reads READY/RETRY records for every account and store config, decodes them and
 * remembers their ids per account. move republishes each message under its own request context.
 * afterMove marks the remembered ids SUCCESS and forgets them. Each step that switches to an
 * account's database context ends by restoring the caller's context, keeping a null context as
 * null.
 */
package kd.bos.mq.failover.pigeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.failover.FailoverMoveTask;
import kd.bos.mq.failover.FailoverPublisherWrapper;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.util.CollectionUtils;

public class PigeonFailoverMoveTask implements FailoverMoveTask {

    private static final Log LOGGER = LogFactory.getLog(PigeonFailoverMoveTask.class);

    private String region;
    private String queueRealName;
    /**
     * 本地rabbit的Publisher
     */
    private MessagePublisher originPublisher;
    /**
     * compareAndSet makes the cleanup in deleteFinishedMessage run at most once per task instance,
     * even if two threads fetch batches at the same time.
     */
    private final AtomicBoolean isDeleteSuccessMessage = new AtomicBoolean(false);

    /**
     * Records from the last fetched batch, keyed by account id; each wrapper pairs a store config
     * with the ids read from it. afterMove consumes this map and then nulls it.
     */
    private Map<String, List<EntityWrapper>> accountId2entityWrapperListMap;

    @Override
    public void init(String region, String queueRealName) {
        this.region = region;
        this.queueRealName = queueRealName;
        // The cast expects the factory to return a FailoverPublisherWrapper for this region and
        // queue. The publisher it wraps is the target of move.
        FailoverPublisherWrapper failoverPublisherWrapper = (FailoverPublisherWrapper)MQFactory.get().$createPublisherWithRealQueueName(region,queueRealName);
        this.originPublisher = failoverPublisherWrapper.getOriginPublisher();
    }

    @Override
    public List<Message> getBatchMessageList() {
        RequestContext oldCtx = RequestContext.get();
        //删除SUCCESS,DISCARD与FAILED状态的消息记录,不需要关注它的发送结果
        deleteFinishedMessage();
        List<Message> allMessageList = new ArrayList<>(1000);
        List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Account tempAccount : allAccountList) {
            PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(),tempAccount.getAccountId());
            Iterator<IStoreDbConfig> iterator = ServiceLoader.load(IStoreDbConfig.class).iterator();
            while (iterator.hasNext()) {
                IStoreDbConfig tempStoreDbConfig = iterator.next();
                //状态为可重试消息
                List<QueueMessageEntity> queueMessageEntityList = QueueMessageEntityHelper.queryListForMsgdata(PigeonmqFactory.getVhost(), tempStoreDbConfig, 100,
                        new String[]{MessageStatus.READY.getDesc(),MessageStatus.RETRY.getDesc()}, queueRealName);
                if (CollectionUtils.isNotEmpty(queueMessageEntityList)) {
                    if (this.accountId2entityWrapperListMap == null) {
                        // The map is created lazily on the first non-empty result. If no account
                        // has pending records it stays null, and afterMove then skips all updates.
                        this.accountId2entityWrapperListMap = new HashMap<>(queueMessageEntityList.size());
                    }
                    List<Long>idList = new ArrayList<>(queueMessageEntityList.size());
                    for (QueueMessageEntity tempMessageEntity : queueMessageEntityList) {
                        try {
                            // A record whose bytes fail to decode is logged and skipped, and its
                            // id is not kept. afterMove therefore leaves its status unchanged, and
                            // a later batch reads it again.
                            Message message = toMessage(tempMessageEntity.getMsgData());
                            allMessageList.add(message);
                            idList.add(tempMessageEntity.getId());
                        }catch (Exception e) {
                            LOGGER.error("QueueMessageEntity toMessage error,accountId:{},tableName:{},id:{},queueRealName:{}"
                                    ,tempAccount.getAccountId(), tempStoreDbConfig.getQueueMessageTable(),tempMessageEntity.getId(),queueRealName, e);
                        }
                    }
                    // A wrapper is added even when every record in the list failed to decode; its
                    // idList is then empty and the update in afterMove covers no ids.
                    List<EntityWrapper> wrapperList = this.accountId2entityWrapperListMap.computeIfAbsent(tempAccount.getAccountId(), key -> new ArrayList<>());
                    wrapperList.add(new EntityWrapper(tempStoreDbConfig,idList));
                }
            }
            // Logged once per account whether or not anything was found.
            LOGGER.info("getBatchMessageList success,tenantId:{},accountId:{}",tempAccount.getTenantId(), tempAccount.getAccountId());
        }
        if (oldCtx == null) {
            RequestContext.set(null);
        }else {
            PigeonRequestContextUtil.set(oldCtx);
        }
        return allMessageList;
    }

    /**
     * 删除SUCCESS,DISCARD与FAILED状态的消息记录,不需要关注它的发送结果
     */
    private void deleteFinishedMessage() {
        if (this.isDeleteSuccessMessage.compareAndSet(false,true)) {
            RequestContext oldCtx = RequestContext.get();
            List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
            for (Account tempAccount : allAccountList) {
                PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(),tempAccount.getAccountId());
                Iterator<IStoreDbConfig> iterator = ServiceLoader.load(IStoreDbConfig.class).iterator();
                while (iterator.hasNext()) {
                    IStoreDbConfig tempStoreDbConfig = iterator.next();
                    int deleteSize = QueueMessageEntityHelper.deleteList(PigeonmqFactory.getVhost(),tempStoreDbConfig, this.queueRealName, null,
                            new String[]{MessageStatus.SUCCESS.getDesc(), MessageStatus.DISCARD.getDesc(),MessageStatus.FAILED.getDesc()});
                    // Only non-zero deletions are logged, so a queue with nothing finished
                    // produces no output.
                    if (deleteSize > 0) {
                        LOGGER.info("deleteFinishedMessageSuccess,queueRealName:{},deleteSize:{}", this.queueRealName, deleteSize);
                    }
                }
            }
            if (oldCtx == null) {
                RequestContext.set(null);
            }else {
                PigeonRequestContextUtil.set(oldCtx);
            }
        }
    }
    @Override
    public void move(List<Message> messageList) {
        RequestContext oldCtx = RequestContext.get();
        for (Message tempMessage : messageList) {
            // Each message carries the request context it was first sent with. It is set before
            // encoding and publishing, so the publish runs under that context rather than the
            // caller's.
            PigeonRequestContextUtil.set(tempMessage.getRequestContext());
            byte[] bytes = MessageSerde.get().encode(tempMessage);
            this.originPublisher.$$publishConfirm(bytes);
        }
        if (oldCtx == null) {
            RequestContext.set(null);
        }else {
            PigeonRequestContextUtil.set(oldCtx);
        }
    }

    @Override
    public void afterMove() {
        //将成功的数据，设置为已发送成功
        if (accountId2entityWrapperListMap != null) {
            RequestContext oldCtx = RequestContext.get();
            for (Map.Entry<String, List<EntityWrapper>> entry : accountId2entityWrapperListMap.entrySet()) {
                String accountId = entry.getKey();
                // The map keeps only account ids, so the account is looked up again to rebuild its
                // database context.
                Account tempAccount = AccountUtils.getAccountById(accountId);
                PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(),tempAccount.getAccountId());
                List<EntityWrapper> entityWrapperList = entry.getValue();
                for (EntityWrapper tempWrapper : entityWrapperList) {
                    // Every remembered id is marked SUCCESS without checking which messages move
                    // actually published, so this must only be called after move has finished.
                    QueueMessageEntityHelper.updateList(tempWrapper.tempStoreDbConfig, tempWrapper.idList, MessageStatus.SUCCESS.getDesc(), null, null);
                }
            }
            if (oldCtx == null) {
                RequestContext.set(null);
            }else {
                PigeonRequestContextUtil.set(oldCtx);
            }
        }
        // Cleared in every case, so the next batch builds a new map instead of re-marking old ids.
        this.accountId2entityWrapperListMap = null;
    }

    /**
     * Nothing is released here; the origin publisher obtained in init is left open.
     */
    @Override
    public void recycleResource() {
    }

    private static Message toMessage(byte[] body) {
        return MessageSerde.get().decode(body);
    }

    /**
     * Holds the store config together with the ids read from it, so afterMove updates the same
     * table the records came from.
     */
    private static class EntityWrapper{
        private IStoreDbConfig tempStoreDbConfig;
        private List<Long>idList;

        public EntityWrapper(IStoreDbConfig tempStoreDbConfig, List<Long> idList) {
            this.tempStoreDbConfig = tempStoreDbConfig;
            this.idList = idList;
        }
    }
}
