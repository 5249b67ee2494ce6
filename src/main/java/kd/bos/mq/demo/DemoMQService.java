/*
 * Lifecycle service whose start and stop only flip the started flag, plus sendMqMsg, which
 * publishes two test strings for region "demo" and queue "demo_queue".
 */
package kd.bos.mq.demo;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class DemoMQService implements Service {
    private static Log log= LogFactory.getLog(DemoMQService.class);

    private boolean started;

    @Override
    public String getName() {
        return "DemoMQService";
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        started = true;
    }

    public void sendMqMsg() {
        MessagePublisher pub= MQFactory.get().createSimplePublisher("demo","demo_queue" );
        String ack="helloack";
        String deny="dennnnny";
        try{
            // The loop runs twice. i=0 publishes "helloack0" and i=1 publishes "dennnnny1", both
            // through publishInDbTranscation with "basedata", with a 300 ms pause after each.
            for(int i=0;i<2;i++){
                if(i%2==0){
                    pub.publishInDbTranscation("basedata", ack+i);
                } else{
                    pub.publishInDbTranscation("basedata", deny+i);
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("send Mq Msg",e);
                }
            }
        }catch(Exception e){
            log.error("send Mq Msg",e);
        }finally {
            // The publisher is closed even when a publish throws.
            pub.close();}
    }

    @Override
    public void stop() {
        started = false;
    }

}
