/*
 * Broadcasts byte payloads over RPC, either to every service instance or to the instances serving
 * one appId. Callers enqueue messages on a bounded static queue after a size check. A single
 * daemon thread, started by the first enqueue, drains the queue in batches and invokes
 * PigeonBroadcastConsumer.handleBatchRpcMessage on each target. When the deployment is not
 * app-split, every instance gets the whole batch. Otherwise the batch is grouped by appId, and
 * messages under "_ALL" go to every instance. Setting the system property boradcast.disable to
 * true drops messages before they are queued.
 */
package kd.bos.mq.pigeon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonBroadcastMessageDTO;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * 以pigeon为底层实现的消息广播实现
 */
public class PigeonBroadcast extends Broadcast {

  private static final Log LOGGER = LogFactory.getLog(PigeonBroadcast.class);

  /**
   * Nothing is registered here, because instances receive broadcasts through the RPC entry point
   * in PigeonBroadcastConsumer.
   */
  @Override
  public void registerBroadcastConsumer() {
  }

  @Override
  public void broadcastMessage(byte[] message) {
    // "_ALL" is the appId that the sender thread maps to every known instance.
    _broadcastMessage("_ALL", message);
  }

  @Override
  public void broadcastMessage(String appId, byte[] message) {
    _broadcastMessage(appId, message);
  }

  private void _broadcastMessage(String appId, byte[] message) {
    if (broadcastDisable()) {
      return;
    }
    checkPayload(message);
    // Grouping by appId happens later in the sender thread; "_ALL" goes to every instance.
    PigeonBroadcastThread.putMessage(new PigeonBroadcastMessageDTO(appId, message, System.currentTimeMillis()));
  }

  /**
   * Oversized payloads throw by default. With mq.message.overload.throw set to false they are only
   * logged, and the message is still queued.
   */
  private void checkPayload(byte[] bytes) {
    int limit = PublisherSupport.MQ_MESSAGE_PAYLOAD_VALUE;
    if (bytes.length > limit) {
      // mq.message.overload.throw
      if (Boolean.parseBoolean(System.getProperty("mq.message.overload.throw", "true"))) {
        throw new KDException(BosErrorCode.mqException
                , String.format("message body overload,limit %s bytes,actual %s bytes"
                , limit, bytes.length));
      } else {
        LOGGER.error("publish0 overload", new KDException(BosErrorCode.mqException
                , String.format("message body overload,limit %s bytes,actual %s bytes"
                , limit, bytes.length)));
      }
    }
  }

  private boolean broadcastDisable() {
    // Boolean.getBoolean reads the system property under this exact key and is true only for the
    // text "true", ignoring case.
    return Boolean.getBoolean("boradcast.disable");
  }


  /**
   * A single sender shared by all PigeonBroadcast instances, since its queue and start flag are
   * static.
   */
  private static class PigeonBroadcastThread extends Thread {
    private static final Log LOGGER = LogFactory.getLog(PigeonBroadcastThread.class);
    /**
     * Capacity 10000. When the queue is full, put blocks the publishing thread until the sender
     * drains space.
     */
    private static final BlockingQueue<PigeonBroadcastMessageDTO> messageQueue = new LinkedBlockingDeque<>(10000);
    private static final AtomicBoolean isBroadcastThreadStarted = new AtomicBoolean(false);

    static void putMessage(PigeonBroadcastMessageDTO message) {
      try {
        messageQueue.put(message);
        // compareAndSet makes sure only the first successful enqueue starts the sender thread. The
        // thread is a daemon, so it does not keep the JVM alive.
        if (isBroadcastThreadStarted.compareAndSet(false, true)) {
          PigeonBroadcastThread broadcastThread = new PigeonBroadcastThread();
          broadcastThread.setName("PigeonBroadcastThread");
          broadcastThread.setDaemon(true);
          broadcastThread.start();
        }
      } catch (InterruptedException e) {
        //ignore
      }
    }

    @Override
    public void run() {
      while (true) {
        try {
          PigeonBroadcastMessageDTO firstMessage = null;
          try {
            // The 500 ms timed poll keeps the loop idle-waiting while no messages arrive.
            firstMessage = messageQueue.poll(500, TimeUnit.MILLISECONDS);
            if (firstMessage == null) {
              continue;//ignore;
            }
            long spanTime = System.currentTimeMillis() - firstMessage.getAddTime();
            // The first message is held until it is 500 ms old so more messages can collect for
            // the same batch. Example: a message queued 200 ms ago causes a 300 ms sleep.
            if (spanTime < 500L) {
              Thread.sleep(500L - spanTime);
            }
          } catch (InterruptedException ignore) {
          }
          // The batch is the first message plus up to currBatchSize - 1 more taken without
          // waiting. It is capped by PigeonConstant.BROADCAST_BATCH_SIZE_VALUE.
          int currBatchSize = Math.min(messageQueue.size(), PigeonConstant.BROADCAST_BATCH_SIZE_VALUE);
          List<PigeonBroadcastMessageDTO> messageList = new ArrayList<>(currBatchSize);
          messageList.add(firstMessage);
          for (int i = 0; i < currBatchSize - 1; i++) {
            PigeonBroadcastMessageDTO tempMessage = messageQueue.poll();
            messageList.add(tempMessage);
          }
          endpointBatchRpc(messageList);
        } catch (Exception e) {
          LOGGER.error("broadcastBatchMessageError", e);
        }
      }
    }

    /**
     * Each target is invoked in turn. A failing instance is logged and the loop moves on, so one
     * bad instance does not block the rest.
     */
    private void endpointBatchRpc(List<PigeonBroadcastMessageDTO> messageList) {
      List<ServiceInfo> allServiceInfoList = getAllServiceInfoList();

      // The RPC request context is created before any invoke call in this batch.
      PigeonRequestContextUtil.createRpcRequestContext();

      // Without app splitting, appIds are ignored and each instance receives the full mixed batch.
      if (!Instance.isAppSplit()) {
        for (ServiceInfo tempServiceInfo : allServiceInfoList) {
          try {
            EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), PigeonBroadcastConsumer.class.getName(), "handleBatchRpcMessage", new Object[]{messageList});
          } catch (Exception e) {
            LOGGER.error("rpcBroadcastMessageError", e);
          }
        }
        return;
      }

      //按appid进行分组
      Map<String, List<PigeonBroadcastMessageDTO>> appId2messageMap = new HashMap<>(messageList.size());
      for (PigeonBroadcastMessageDTO tempMessage : messageList) {
        // Messages keep their queue order within each appId group.
        List<PigeonBroadcastMessageDTO> tempMessageList = appId2messageMap.computeIfAbsent(tempMessage.getAppId(), key -> new ArrayList<>());
        tempMessageList.add(tempMessage);
      }
      for (Map.Entry<String, List<PigeonBroadcastMessageDTO>> tempEntry : appId2messageMap.entrySet()) {
        String appId = tempEntry.getKey();
        List<PigeonBroadcastMessageDTO> tempMessageList = tempEntry.getValue();
        List<ServiceInfo> targetServiceInfoList;
        if ("_ALL".equals(appId)) {
          targetServiceInfoList = allServiceInfoList;
        } else {
          //按照appId进行分组-发送到对应实例中
          targetServiceInfoList = new ArrayList<>(5);
          for (ServiceInfo tempServiceInfo : allServiceInfoList) {
            // Instances with a null or empty appId list never match here, so they receive only
            // "_ALL" messages.
            if (tempServiceInfo.getAppIds() != null && tempServiceInfo.getAppIds().length > 0 && Arrays.asList(tempServiceInfo.getAppIds()).contains(appId)) {
              targetServiceInfoList.add(tempServiceInfo);
            }
          }
        }
        LOGGER.debug("appId:{},targetServiceInfoList:{}", appId, targetServiceInfoList);
        for (ServiceInfo tempServiceInfo : targetServiceInfoList) {
          try {
            EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), PigeonBroadcastConsumer.class.getName(), "handleBatchRpcMessage", new Object[]{tempMessageList});
          } catch (Exception e) {
            LOGGER.error("rpcBroadcastMessageError", e);
          }
        }
      }
    }

    private List<ServiceInfo> getAllServiceInfoList() {
      return ServiceInfoFactory.get().getServiceList();
    }
  }

}
