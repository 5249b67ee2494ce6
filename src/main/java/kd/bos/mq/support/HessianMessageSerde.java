package kd.bos.mq.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

/**
 * Hessian 2 codec for Message. The serializer factory caches per-class serializers and is shared
 * by all threads; each call uses its own stream, so one instance serves everyone.
 */
public class HessianMessageSerde extends MessageSerde {

    /**
     * The only instance, since the constructor is private.
     */
    static final HessianMessageSerde instance = new HessianMessageSerde();

    private final SerializerFactory serializerFactory = new SerializerFactory();

    private HessianMessageSerde() {
        // Message bodies are application objects that need not implement Serializable.
        serializerFactory.setAllowNonSerializable(true);
    }

    @Override
    public byte[] encode(Message message) {
        // 256 is only the starting size; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
        Hessian2Output out = new Hessian2Output(bos);
        out.setSerializerFactory(serializerFactory);
        try {
            out.writeObject(message);
            // close flushes Hessian's own buffer into bos; without it toByteArray could miss the
            // tail.
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException("can't encode message", e);
        }
        return bos.toByteArray();
    }

    /**
     * Throws on anything that does not decode to a Message, so consumers discard bad input.
     */
    @Override
    public Message decode(byte[] data) {
        if (data == null || data.length == 0) {
            // Empty input fails here with IllegalArgumentException instead of a Hessian read
            // error.
            throw new IllegalArgumentException("empty message data");
        }
        Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(data));
        in.setSerializerFactory(serializerFactory);
        Object decoded;
        try {
            decoded = in.readObject();
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("can't decode message", e);
        }
        if (!(decoded instanceof Message)) {
            // Null or any other decoded object is rejected, with its type name in the message.
            throw new IllegalStateException("not a message: " + (decoded == null ? "null" : decoded.getClass().getName()));
        }
        return (Message) decoded;
    }
}
