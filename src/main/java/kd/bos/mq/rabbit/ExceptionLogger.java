/*
 * Writes MQ error log entries after making sure an MQ operation context exists for the current
 * thread. The variants that take a Throwable pass it to OutOfMemoryObserver first. The warn
 * methods follow the same steps as log and write at error level.
 */
package kd.bos.mq.rabbit;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.OutOfMemoryObserver;

/**
 * 记录日志前先确保存在MQ操作上下文
 */
public class ExceptionLogger {
	private static Log logger = LogFactory.getLog(ExceptionLogger.class);

	public static void log(String message, Throwable t) {
		OperationContextCreator.getOrCreateForMq();
		OutOfMemoryObserver.onThrowable(t);
		logger.error(message, t);
	}

	public static void log(String message) {
		OperationContextCreator.getOrCreateForMq();
		logger.error(message);
	}

	public static void warn(String message, Throwable t) {
		OperationContextCreator.getOrCreateForMq();
		OutOfMemoryObserver.onThrowable(t);
		logger.error(message, t);
	}

	public static void warn(String message) {
		OperationContextCreator.getOrCreateForMq();
		logger.error(message);
	}
}
