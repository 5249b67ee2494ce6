package kd.bos.mq.kafka;

import java.nio.ByteBuffer;

/**
 * Byte conversions for the Kafka record headers (startDeliverTime, retryTimes). Writers and readers
 * are all in this package and share one byte order: big-endian, as ByteBuffer writes it.
 */
public class ClassCastUtil {

    private ClassCastUtil() {
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    public static long bytesToLong(byte[] bytes) {
        // Reads the first 8 bytes and throws BufferUnderflowException on fewer; KafkaDelayConsumer
        // checks the length first.
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static byte[] int2bytes(int value) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    public static int bytes2Int(byte[] bytes) {
        // Needs at least 4 bytes, or it throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }
}
