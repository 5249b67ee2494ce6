/*
 * Callback with no arguments and no result, usable as a lambda.
 */
package kd.bos.mq.support;

@FunctionalInterface
public interface  AckedCallBack {

	void call();
	
}
