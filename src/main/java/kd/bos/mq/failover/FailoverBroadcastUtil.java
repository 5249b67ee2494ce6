/*
 * Tells every other service instance that a queue's move back to its origin MQ has finished. It
 * does this by an RPC to FailoverQueueManager.markMoveSuccess at each instance's ip and rpc port.
 */
package kd.bos.mq.failover;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public class FailoverBroadcastUtil  {
    private static final Log LOGGER = LogFactory.getLog(FailoverBroadcastUtil.class);

    public static void markMoveSuccess(String queueRealName){
        RequestContext oldCtx = RequestContext.get();
        // The calls run under a freshly created RPC request context. The caller's context is put
        // back afterwards, or cleared if there was none.
        PigeonRequestContextUtil.createRpcRequestContext();
        //广播
        List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
        for (ServiceInfo tempServiceInfo : serviceList) {
            //排除本实例
            if (tempServiceInfo.getInstanceId().equals(Instance.getInstanceId())) {
                continue;
            }

            // A failed call is only logged and the loop moves on, so one unreachable instance does
            // not keep the rest from being told.
            try {
                EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), "kd.bos.mq.failover.FailoverQueueManager", "markMoveSuccess", new Object[]{queueRealName});
                LOGGER.info("broadcastQueueNameMoveSuccess,queueRealName:{}",queueRealName);
            } catch (Exception e) {
                LOGGER.error("broadcastQueueNameMoveSuccess error,queueRealName:{}",queueRealName,e);
            }
        }
        if(oldCtx == null){
            RequestContext.set(null);
        }else{
            PigeonRequestContextUtil.set(oldCtx);
        }
    }
}
