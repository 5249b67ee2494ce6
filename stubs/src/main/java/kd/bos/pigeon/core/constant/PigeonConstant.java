// Stand-in for the pigeon server's constants. The pigeon server here is the dispatcher of this JVM
// (kd.bos.pigeon.core.dispatch), so it always runs standalone.
// Settings (System properties): pigeon.broadcast.batch.size (default 100), the most broadcast messages per RPC.
package kd.bos.pigeon.core.constant;

public class PigeonConstant {

    public static boolean LOCAL_SERVER_STANDALONE = true;

    public static int BROADCAST_BATCH_SIZE_VALUE = Integer.getInteger("pigeon.broadcast.batch.size", 100);
}
