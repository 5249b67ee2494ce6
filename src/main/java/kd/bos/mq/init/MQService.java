/*
 * Service lifecycle hook that creates an MQ operation context, runs MQInit.init, and starts the
 * dead-letter service when it is enabled with the default strategy; started becomes true even if
 * these steps throw, and stop does nothing.
 */
package kd.bos.mq.init;

import kd.bos.context.OperationContextCreator;
import kd.bos.framework.lifecycle.Service;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXService;
import kd.bos.mq.dlx.DLXStrategy;

/**
 * 开启MQ监听生产
 */
public class MQService implements Service {

	private boolean started;

	@Override
	public String getName() {
		return "MQService";
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		try {
			//第一次进入创建context
			OperationContextCreator.getOrCreateForMq();
			MQInit.init();
			//是否开启死信队列
			if (DLXConfig.MQ_DLX_ENABLE && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
				DLXService.start();
			}
		} finally {
			started = true;
		}
	}

	@Override
	public void stop() {

	}

}
