package kd.bos.mq.pigeon;

import org.junit.BeforeClass;

import kd.bos.context.RequestContext;
import kd.bos.mq.test.AbstractTxPublishTest;

/** Type pigeon: no broker, the messages are rows of the H2 store. */
public class PigeonTxPublishTest extends AbstractTxPublishTest {

    @BeforeClass
    public static void inRequest() {
        // publishing runs in a request, as on the platform (the pigeon publisher reads its account)
        RequestContext.create(true);
    }

    /**
     * The server text the inherited cases start MQ with.
     */
    @Override
    protected String mqServer() {
        return "type=pigeon\nvhost=v1";
    }
}
