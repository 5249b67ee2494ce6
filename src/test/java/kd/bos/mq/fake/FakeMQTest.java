package kd.bos.mq.fake;

import org.junit.BeforeClass;

/** Type fakemq: the in-JVM lightweight MQ. */
public class FakeMQTest extends FakeMQTestBase {

    @BeforeClass
    public static void startModule() {
        start("type=fakemq");
    }
}
