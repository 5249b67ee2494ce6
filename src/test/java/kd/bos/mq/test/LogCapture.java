/*
 * Collects what one class's log4j logger logs: attach adds a fresh appender to that logger, and
 * each event then adds its message text, plus any throwable, to lists that tests read.
 */
package kd.bos.mq.test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** The messages one class's log4j logger logs from the time the capture is attached. */
public class LogCapture extends AppenderSkeleton {

    /**
     * Copy-on-write lists let a test read or iterate these while other threads keep logging.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Throwable> thrown = new CopyOnWriteArrayList<>();

    public static LogCapture attach(Class<?> logged) {
        LogCapture capture = new LogCapture();
        Logger.getLogger(logged).addAppender(capture);
        return capture;
    }

    public List<String> messages() {
        return messages;
    }

    /** The throwables logged with the messages. */
    public List<Throwable> thrown() {
        return thrown;
    }

    @Override
    protected void append(LoggingEvent event) {
        // String.valueOf turns a null message into "null" instead of failing.
        messages.add(String.valueOf(event.getMessage()));
        if (event.getThrowableInformation() != null) {
            // Only events that carry a throwable add one, so indexes in thrown do not line up with
            // messages.
            thrown.add(event.getThrowableInformation().getThrowable());
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // The raw message is stored unformatted, so no layout is needed.
        return false;
    }
}
