/*
 * Builds JMS message publishers for a region's queues. Each public entry point works out a real
 * queue name and then calls _createPublisher, which opens a session, declares the queue through
 * the "jms" QueueDeclare and wraps that session in a JMSPublisher. Simple publishers need a
 * configured QueueDef. The appid path defines the queue itself first, and the real-name path does
 * no configuration lookup. Partition publishers are not supported here and always throw.
 */
package kd.bos.mq.jms;

import javax.jms.JMSException;
import javax.jms.Session;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.PartitionStrategy;

public class JMSFactory extends MQFactory {

    private static Log logger = LogFactory.getLog(JMSFactory.class);



    @Override
    public MessagePublisher createSimplePublisher( String region, String queueName){
       
        // A null region is rejected before any name lookup, so the message always reads
        // "null/<queue>".
        if(region==null){
        	throw new KDException(BosErrorCode.jmsmqConfiguration, "region cann`t been null: "+region+"/"+queueName);
        }

        // The logical name is mapped to its real name first, and the definition is then looked up
        // by that real name, so a missing definition stops the call before any session is opened.
        String queueRealName = QueueManager.getRealQueueName(region,queueName);	        

        QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
        if(def==null){
            throw new KDException(BosErrorCode.jmsmqConfiguration,"queue not configured for "+region+"/"+queueName);
        }
        return _createPublisher(region, queueRealName);
    }
    
    /**
     * Declares the queue on a fresh session and hands that session to the publisher, which closes
     * it in close(). Any failure closes the session, is logged and rethrown as KDException.
     */
    private MessagePublisher _createPublisher(String region,String queueRealName) {
        Session session = null;
        try{
            session = JMSSessionFactory.getSession(region, false);
    
            JMSQueueDeclare queueDeclarer = (JMSQueueDeclare)QueueDeclare.get("jms");
            // setSession has to run before queueDeclare because the declarer creates queues on
            // whichever session it was last given.
            queueDeclarer.setSession(session);
            queueDeclarer.queueDeclare(region,queueRealName,true,null);
           
            return new JMSPublisher(session, queueRealName, region);
    
        }catch(Exception t){
            logger.error("JMSFactory.createSimplePublisher error",t);
            if(session!=null){
                try {
                    session.close();
                } catch (JMSException ignore) {
                }
            }
            throw new KDException(t,BosErrorCode.jmsmqException ,"error when create publisher,region:"+region+",queueName:"+queueRealName);
        }
    }

    @Override
    public MessagePublisher createPartitionPublisher( String region, String queue, PartitionStrategy partitionStrategy){
        // Partitioned publishing is refused outright, so callers can't get a publisher from this
        // factory by this route.
        throw new KDException(BosErrorCode.jmsmqException,"can't createPartitionPublisher directly!");
    }
    
    @Override
    public MessagePublisher $createPublisherWithAppid(String region,  QueueDef def, String appId){
        String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(),appId);
        // The queue is defined in QueueManager under the appid before the session opens, so the
        // publisher is bound to a name that is already registered.
        QueueManager._$defineQueue(region, def, appId);
        return _createPublisher(region, queueRealName);
    }
    
    @Override
    public MessagePublisher $createPublisherWithRealQueueName(String region,  String realQueueName){
        // Skips both the region check and the QueueDef lookup; the caller must pass a name that is
        // already resolved.
        return _createPublisher(region, realQueueName);
    }

}
