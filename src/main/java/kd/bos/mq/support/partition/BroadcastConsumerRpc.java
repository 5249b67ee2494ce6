/*
 * Registers consumers through a broadcast helper that it looks up by reflection, asking each
 * receiver to run QueueManager.registryConsumerByAppId. It then turns the helper's integer result
 * into a BroadcastResType.
 */
package kd.bos.mq.support.partition;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BroadcastConsumerRpc implements BroadcastConsumer {

    private static Log logger = LogFactory.getLog(BroadcastConsumerRpc.class);

    private static final String DEAL_CLASS_NAME = "kd.bos.mq.support.QueueManager";
    private static final String DEAL_METHOD_NAME = "registryConsumerByAppId";

    private Method broadcast;

    public BroadcastConsumerRpc(){
        try {
            // The helper's static broadcast(String, String, Object[]) is resolved once per
            // instance; if the class or method is absent, construction fails with a
            // RuntimeException.
            this.broadcast = Class.forName("kd.bos.mservice.broadcast.BroadcastDispatchServiceHelper").getMethod("broadcast", String.class, String.class, Object[].class);
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            throw new RuntimeException("reflect init fail",e);
        }
    }


    @Override
    public String getName() {
        return "rpc";
    }

    @Override
    public BroadcastResType broadRegisterConsumer(String region, String queueName, String realQueueName, String appId) {
        int rs =-1;
        try {
            // A null target invokes the static method; only region, queueName and appId are sent
            // as arguments, and realQueueName is not passed on.
            rs = (Integer) broadcast.invoke(null, DEAL_CLASS_NAME, DEAL_METHOD_NAME, new Object[]{region, queueName, appId});
        } catch (Exception e) {
            logger.error("RpcBroadcastServiceHelper invoke broadcast fail", e);
        }

        // 1 maps to ALL and 0 to ANYONE; anything else, including a failed invoke that leaves rs
        // at -1, is NONE.
        return (  rs==1 ? BroadcastResType.ALL: (rs==0 ? BroadcastResType.ANYONE:BroadcastResType.NONE)   );
    }
}
