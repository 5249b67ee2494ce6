/*
 * Receives batches sent by the broadcast sender thread over RPC. It passes each payload to
 * MessageReceive on a cached thread pool, so the RPC call does not wait for handling to finish.
 */
package kd.bos.mq.pigeon;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.MessageReceive;
import kd.bos.pigeon.core.data.PigeonBroadcastMessageDTO;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class PigeonBroadcastConsumer {

  private static final Log LOGGER = LogFactory.getLog(PigeonBroadcastConsumer.class);

  private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("PigeonBroadcastConsumer");

  public static void handleBatchRpcMessage(List<PigeonBroadcastMessageDTO> messageList) {
    // One pool task delivers the whole batch, in list order.
    threadPool.execute(() -> {
      for (PigeonBroadcastMessageDTO tempMessage : messageList) {
        MessageReceive.instance().onMessage(tempMessage.getMessage());
      }
    });
  }

}
