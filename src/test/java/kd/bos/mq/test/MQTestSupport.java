package kd.bos.mq.test;

import kd.bos.mq.init.MQService;

/** Starts the module as the platform does, on the backend named by the mq.server text. */
public class MQTestSupport {

    public static final String RABBIT = "type=rabbitmq\nhost=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/\nwebport=15672";

    private static MQService shared;

    /** Starts the module once a JVM: test classes run together (a suite) share the first start. */
    public static synchronized MQService startOnce(String mqServer) {
        if (shared == null) {
            shared = start(mqServer);
        }
        return shared;
    }

    public static MQService start(String mqServer) {
        System.setProperty("mq.server", mqServer);
        // a tag of its own per JVM keeps this run's queues apart from other runs on the same broker
        if (System.getProperty("mq.debug.queue.tag") == null) {
            System.setProperty("mq.debug.queue.tag", "t" + Long.toString(System.nanoTime(), 36));
        }
        System.setProperty("mq.check.connection.max", "3");
        System.setProperty("mqConfigFiles.config", System.getProperty("test.mqConfigFiles", "kd.bos.mq.test.mq_test.xml"));
        MQService service = new MQService();
        service.start();
        return service;
    }
}
