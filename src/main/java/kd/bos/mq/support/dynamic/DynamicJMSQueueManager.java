/*
 * Deletes queues on a JMS broker for one region, using the JMS admin implementation chosen by the
 * region's JMS type.
 */
package kd.bos.mq.support.dynamic;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.jms.JMSAdminFactory;
import kd.bos.mq.jms.JMSInfo;
import kd.bos.mq.jms.JMSSessionFactory;
import kd.bos.mq.support.QueueManager;

public class DynamicJMSQueueManager extends AbstractDynamicQueueManager{


    @Override
    public boolean deleteQueue(String queueName) {
        try {
            // Callers pass the logical name. The broker only knows the real name mapped for this
            // region, behind the vhost prefix.
            String realName = QueueManager.getRealQueueName(region,queueName);
            JMSInfo jmsInfo = JMSSessionFactory.getJmsInfoByRegion(region);
            // The broker needs the vhost-qualified name, built from the region's server key and
            // the real name.
            JMSAdminFactory.getJMSAdminImpl(jmsInfo.getType()).deleteQueue(jmsInfo,JMSSessionFactory.getVhostQueueNameByServerKey(JMSSessionFactory.getRegionServerKey(region),realName));
            return true;
        }catch (Exception e){
            // Any failure becomes a KDException with the mq error code, so this method returns
            // true or throws, never false.
            throw new KDException(BosErrorCode.mqException, "deleteQueue:"+queueName, e);
        }
    }

    @Override
    public boolean deleteQueueByRealName(String realQueueName) {
        try {
            JMSInfo jmsInfo = JMSSessionFactory.getJmsInfoByRegion(region);
            // Same path as deleteQueue without the logical-to-real mapping, since the caller
            // already holds the real name.
            JMSAdminFactory.getJMSAdminImpl(jmsInfo.getType()).deleteQueue(jmsInfo,JMSSessionFactory.getVhostQueueNameByServerKey(JMSSessionFactory.getRegionServerKey(region),realQueueName));
            return true;
        }catch (Exception e){
            throw new KDException(BosErrorCode.mqException, "deleteQueue:"+realQueueName, e);
        }
    }
}
