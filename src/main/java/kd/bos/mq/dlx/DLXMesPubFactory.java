/*
 * Picks one dead-letter publisher for the whole JVM. The configured strategy DB gives DBPublisher,
 * MQ gives MQPublisher, and any other strategy gives DefaultPublisher.
 */
package kd.bos.mq.dlx;

/**
 * 读取配置，返回一个DLXMessagePublisher实例对象
 */
public class DLXMesPubFactory {

    /**
     * Built once at class initialization, so a later change to mq.dlx.store.strategy does not
     * switch publishers.
     */
    private static final DLXMessagePublisher instance = init();

    private static DLXMessagePublisher init(){
        DLXMessagePublisher dlxMessagePublisher;

        DLXStrategy dlxStrategy = DLXConfig.getDLXStrategy();
        switch (dlxStrategy){
            case DB:
                dlxMessagePublisher = new DBPublisher();
                break;
            case MQ:
                dlxMessagePublisher = new MQPublisher();
                break;
            default:
                dlxMessagePublisher = new DefaultPublisher();
        }
        return dlxMessagePublisher;
    }

    public static DLXMessagePublisher getDLXMessagePublisher(){
        return instance;
    }

}
