/*
 * Counts the messages still waiting to be resent (READY or RETRY status) for one queue in the
 * pigeon database store. The count is summed over every account of the current environment and
 * every IStoreDbConfig found through ServiceLoader. For each account it switches the thread's
 * request context to that account's database context before counting. The caller's context is put
 * back in the finally block. The region argument is not read.
 */
package kd.bos.mq.failover.pigeon;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.failover.FailoverMessageCount;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;

public class PigeonFailoverMessageCount implements FailoverMessageCount {


    @Override
    public int count(String region, String queueRealName) {
        // A caller context is required up front, so the saved oldCtx below is never null on this
        // path, though the finally block still handles null.
        if (RequestContext.get() == null) {
            throw new KDException(BosErrorCode.mqException, "RequestContext must not be null!");
        }
        RequestContext oldCtx = RequestContext.get();
        int totalCount = 0;
        List<Account> allAccountList = AccountUtils.getAllAccountsOfCurrentEnv();
        try {
            for (Account tempAccount : allAccountList) {
                PigeonRequestContextUtil.createDbRequestContext(tempAccount.getTenantId(),tempAccount.getAccountId());
                // The loader is rebuilt for each account while that account's database context is
                // active, and every config it yields adds its own count. For example, 2 accounts
                // with 3 configs make 6 counts.
                Iterator<IStoreDbConfig> iterator = ServiceLoader.load(IStoreDbConfig.class).iterator();
                while (iterator.hasNext()) {
                    IStoreDbConfig tempStoreDbConfig = iterator.next();
                    //可重试
                    int size = QueueMessageEntityHelper.count(PigeonmqFactory.getVhost(),tempStoreDbConfig, queueRealName,
                            new String[]{MessageStatus.READY.getDesc(),MessageStatus.RETRY.getDesc()} );
                    // The sum is a plain int with no overflow check.
                    totalCount += size;
                }
            }
        } finally {
            // A null saved context is restored as null rather than passed to
            // PigeonRequestContextUtil.set; a failed count also gives the caller its context back.
            if (oldCtx == null) {
                RequestContext.set(null);
            }else {
                PigeonRequestContextUtil.set(oldCtx);
            }
        }
        return totalCount;
    }

}
