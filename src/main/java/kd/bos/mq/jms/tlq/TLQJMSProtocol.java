/*
 * Adapts the TLQ (TMQI) JMS client to AbstractJMSProtocol. setBrokerUrlAndOptimize fills gaps in a
 * JMSInfo: it parses the broker address list into a comma-separated host string and sets defaults
 * for the admin port, QCU name and three feature flags. createConnectionFactory builds a TMQI
 * connection factory from the same JMSInfo, tuned by system properties. Dead-letter queues are
 * reported as unsupported, and both DLQ name lookups return null.
 */
package kd.bos.mq.jms.tlq;

import com.tongtech.jms.protocol.io.TlqRemoteMQAddress;
import com.tongtech.jms.util.InjectorUtil;
import com.tongtech.tmqi.jmsclient.MQAddressList;

import java.net.MalformedURLException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import kd.bos.instance.Instance;
import kd.bos.mq.jms.AbstractJMSProtocol;
import kd.bos.mq.jms.JMSInfo;
import kd.bos.util.StringUtils;

/**
 * Tlq 协议
 *
 * @description: TLQ驱动
 */
public class TLQJMSProtocol extends AbstractJMSProtocol {
	/**
	 * tlq默认管理端口
	 */
	private static final int TLQ_ADMIN_PORT = 10252;
	/**
	 * tlq默认jms端口
	 */
	private static final int JMS_DEFAULT_PORT = 3100;
	/**
	 * tlq默认qcu名
	 */
	private static final String TLQ_DEFAULT_QCU_NAME = "qcu1";
	/**
	 * tlq控制消费端队列抓取消息的方式配置项
	 */
	private static final String MQ_TLQ_QUEUE_PREFETCH = "mq.tlq.queue.prefetch";
	/**
	 * tlq 消费端队列抓取消息流控默认值
	 */
	private static final String MQ_TLQ_QUEUE_PREFETCH_VAL = "100";
	/**
	 * tmqi 连接地址列表
	 */
	private static final String TMQI_ADDRESS_LIST = "tmqiAddressList";
	/**
	 * tmqi 默认用户名
	 */
	private static final String TMQI_DEFAULT_USERNAME = "tmqiDefaultUsername";
	/**
	 * tmqi 默认密码
	 */
	private static final String TMQI_DEFAULT_PASSWORD_KEY = "tmqiDefaultPassword";
	/**
	 * tmqi断开重连
	 */
	private static final String TMQI_RECONNECT_ENABLED = "tmqiReconnectEnabled";
	/**
	 * tmqi 客户端ID
	 */
	private static final String TMQI_CONFIGURED_CLIENT_ID = "tmqiConfiguredClientID";
	/**
	 * tmqi客户端接收的消息超过这个数量未ack，本地消费将会暂停
	 */
	private static final String TMQI_CONSUMER_FLOW_LIMIT = "tmqiConsumerFlowLimit";
	/**
	 * tmqi ack超时配置
	 */
	private static final String TMQI_ACK_TIMEOUT = "tmqiAckTimeout";
	/**
	 * tmqi ack超时配置项
	 */
	private static final String MQ_TLQ_ACK_TIMEOUT = "mq.tlq.ack.timeout";
	/**
	 * tmqi ack默认值：30分钟
	 */
	private static final String MQ_TLQ_ACK_TIMEOUT_VAL = "1800000";
	/**
	 * tmqi复位 控制消息转发控制参数
	 */
	private static final String TMQI_CONSUMER_FLOW_THRESHOLD = "tmqiConsumerFlowThreshold";
	/**
	 * tmqi流量控制-消息条数配置
	 */
	private static final String MQ_TLQ_TMQI_CONSUMER_FLOW_THRESHOLD = "mq.tlq.tmqiConsumerFlowThreshold";

	/**
	 * 消息发送时流量控制，超过流控值后暂停消息的异步发送
	 */
	private static final String TMQI_PRODUCER_FLOW_BYTES_LIMIT = "tmqiProducerFlowBytesLimit";
	/**
	 * 消息发送时流量控制值，超过流控值后暂停消息的异步发送，默认10M
	 */
	private static final String MQ_TLQ_TMQI_PRODUCER_FLOW_BYTES_LIMIT = "mq.tlq.tmqiProducerFlowBytesLimit";

	@Override
	public void setBrokerUrlAndOptimize(final JMSInfo jmsInfo, final String brokerUrl) {
		try {
			StringBuilder hosts = new StringBuilder();
			InjectorUtil.init();
			// The address list is parsed from the URL held in jmsInfo; a MalformedURLException
			// aborts before any field of jmsInfo is changed.
			MQAddressList aList = MQAddressList.createMQAddressList(jmsInfo.getBrokerUrl());
			// Only host names are kept and ports are dropped, with a comma between entries only:
			// addresses on hosts a and b give "a,b", a single one gives "a", and an empty list
			// gives "".
			for (int i = 0; i < aList.size(); ++i) {
				TlqRemoteMQAddress address = (TlqRemoteMQAddress) aList.get(i);
				String host = address.getHostName();
				hosts.append(host);
				if (i != aList.size() - 1) {
					hosts.append(",");
				}
			}
			// TLQ 默认管理端口为10252，预置QCU1
			if (jmsInfo.getAdminPort() == JMS_DEFAULT_PORT) {
				jmsInfo.setAdminPort(TLQ_ADMIN_PORT);
			}
			if (StringUtils.isEmpty(jmsInfo.getQcuName())) {
				jmsInfo.setQcuName(TLQ_DEFAULT_QCU_NAME);
			}

			jmsInfo.setHosts(hosts.toString());

			// 默认开启
			if (StringUtils.isEmpty(jmsInfo.getEnableManualDelay())) {
				jmsInfo.setEnableManualDelay("true");
			}
			if (StringUtils.isEmpty(jmsInfo.getEnableManualReconnect())) {
				jmsInfo.setEnableManualReconnect("true");
			}
			if (StringUtils.isEmpty(jmsInfo.getEnableSelector())) {
				jmsInfo.setEnableSelector("true");
			}
		} catch (MalformedURLException e) {
			// The checked parse error is rethrown unchecked, keeping its message and cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public ConnectionFactory createConnectionFactory(final JMSInfo jmsInfo) {
		com.tongtech.tmqi.ConnectionFactory connectionFactory = new com.tongtech.tmqi.ConnectionFactory();
		try {
			// The factory gets the raw broker URL, not the host string built by
			// setBrokerUrlAndOptimize, and reconnect is forced on whatever jmsInfo holds; the
			// client ID is this instance's id.
			connectionFactory.setProperty(TMQI_ADDRESS_LIST, jmsInfo.getBrokerUrl());
			connectionFactory.setProperty(TMQI_DEFAULT_USERNAME, jmsInfo.getUsername());
			connectionFactory.setProperty(TMQI_DEFAULT_PASSWORD_KEY, jmsInfo.getPassword());
			connectionFactory.setProperty(TMQI_RECONNECT_ENABLED, "true");
			connectionFactory.setProperty(TMQI_CONFIGURED_CLIENT_ID, Instance.getInstanceId());

			// The four tuning values are read from system properties on each call, so a change
			// affects only factories created afterwards; when unset, the consumer pauses at 100
			// unacknowledged messages, the flow threshold is 50, acks time out after 1800000 ms
			// and async sends pause above 10000000 bytes.
			connectionFactory.setProperty(TMQI_CONSUMER_FLOW_LIMIT,
					System.getProperty(MQ_TLQ_QUEUE_PREFETCH, MQ_TLQ_QUEUE_PREFETCH_VAL));
			connectionFactory.setProperty(TMQI_CONSUMER_FLOW_THRESHOLD,
					System.getProperty(MQ_TLQ_TMQI_CONSUMER_FLOW_THRESHOLD, "50"));
			connectionFactory.setProperty(TMQI_ACK_TIMEOUT,
					System.getProperty(MQ_TLQ_ACK_TIMEOUT, MQ_TLQ_ACK_TIMEOUT_VAL));
			connectionFactory.setProperty(TMQI_PRODUCER_FLOW_BYTES_LIMIT,
					System.getProperty(MQ_TLQ_TMQI_PRODUCER_FLOW_BYTES_LIMIT, "10000000"));
			return connectionFactory;
		} catch (JMSException e) {
			// A rejected property surfaces as an unchecked exception wrapping the JMSException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * DLQ handling is off for TLQ, matching the null names returned by the two methods below.
	 */
	@Override
	public boolean supportDLQ() {
		return false;
	}

	@Override
	public String obtainShardDLQName() {
		return null;
	}

	@Override
	public String obtainPrivateDLQName(final String originQueueName) {
		return null;
	}

}
