/*
 * Abstract codec between Message objects and bytes; get() always returns the shared
 * HessianMessageSerde instance.
 */
package kd.bos.mq.support;

public abstract class MessageSerde {

    public abstract byte[] encode(Message message);

    public abstract Message decode(byte[] data);

    public static MessageSerde get() {
        return HessianMessageSerde.instance;
    }

}
