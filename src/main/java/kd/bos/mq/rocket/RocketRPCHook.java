/*
 * Wraps an optional ACL RPC hook, passing every request and response to it, and logs each consumer
 * send-back with its group, original topic and original message id.
 */
package kd.bos.mq.rocket;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.rocketmq.common.protocol.RequestCode;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;

public class RocketRPCHook implements RPCHook {

	private static Log LOGGER = LogFactory.getLog(RocketRPCHook.class);

	private RPCHook aclClientRPCHook;

	/**
	 * With no inner hook, requests pass through untouched and only the send-back logging takes
	 * place.
	 */
	public RocketRPCHook() {

	}

	public RocketRPCHook(RPCHook aclClientRPCHook) {
		this.aclClientRPCHook = aclClientRPCHook;
	}

	@Override
	public void doBeforeRequest(String remoteAddr, RemotingCommand request) {
		if (this.aclClientRPCHook != null) {
			this.aclClientRPCHook.doBeforeRequest(remoteAddr, request);
		}
	}

	@Override
	public void doAfterResponse(String remoteAddr, RemotingCommand request, RemotingCommand response) {
		if (this.aclClientRPCHook != null) {
			this.aclClientRPCHook.doAfterResponse(remoteAddr, request, response);
		}
		// Checked after the inner hook has run, for every response whatever its result code; the
		// three values are read from the request's extension fields.
		if (request.getCode() == RequestCode.CONSUMER_SEND_MSG_BACK) {
			String group = request.getExtFields().get("group");
			String originTopic = request.getExtFields().get("originTopic");
			String originMsgId = request.getExtFields().get("originMsgId");
			LOGGER.info("consumer_send_msg_back,group:{},topic:{},msgId:{}", group, originTopic, originMsgId);
		}
	}
}
