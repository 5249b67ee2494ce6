// Stand-in for the platform's operation context (the id that ties together the log lines of one
// unit of work): a thread-bound id, made on first use.
package kd.bos.context;

import java.util.UUID;

public class OperationContextCreator {

    private static final ThreadLocal<String> operationId = new ThreadLocal<>();

    public static String getOrCreateForMq() {
        String id = operationId.get();
        if (id == null) {
            id = "mq-" + UUID.randomUUID().toString().replace("-", "");
            operationId.set(id);
        }
        return id;
    }
}
