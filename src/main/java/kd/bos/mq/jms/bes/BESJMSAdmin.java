/*
 * Performs queue administration and monitoring against a BES MQ broker through its JMX admin
 * facade. Each method builds a BrokerInfo from the JMSInfo's hosts, admin port, user and password,
 * opens a facade factory, and clears that factory in a finally block whether the call succeeds or
 * fails. Queue deletion is repeated on every host in the comma-separated host list, while the
 * size, consumer-count and panel queries use only the first host. getQueueInfo joins the broker's
 * connections, queues and per-queue subscriptions into one QueuePanel.
 */
package kd.bos.mq.jms.bes;

import com.bes.mq.admin.facade.api.BrokerInfo;
import com.bes.mq.admin.facade.impl.jeemx.JEEMXBasedAdminFacadeFactory;
import com.bes.mq.admin.facade.impl.jeemx.JMXAdminFacadeFactory;
import com.bes.mq.broker.jmx.ConnectionViewMBean;
import com.bes.mq.broker.jmx.QueueViewMBean;
import com.bes.mq.broker.jmx.SubscriptionViewMBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mq.jms.JMSAdmin;
import kd.bos.mq.jms.JMSInfo;
import kd.bos.mq.support.monitor.vo.ConnectionInfo;
import kd.bos.mq.support.monitor.vo.ConsumerInfo;
import kd.bos.mq.support.monitor.vo.QueueInfo;
import kd.bos.mq.support.monitor.vo.QueuePanel;
import kd.bos.util.StringUtils;

public class BESJMSAdmin implements JMSAdmin {

    @Override
    public void deleteQueue(JMSInfo jmsInfo, String realQueueName) throws Exception{
        // The hosts string is the comma-joined list that BESJMSProtocol.setBrokerUrlAndOptimize
        // stores; an exception on one host leaves the loop, so later hosts are not tried.
        String[] hosts = jmsInfo.getHosts().split(",");
        for (String host : hosts) {
            JMXAdminFacadeFactory adminFacadeFactory = null;
            try {
                BrokerInfo brokerInfo = new BrokerInfo();
                brokerInfo.setHost(host);
                brokerInfo.setPort(jmsInfo.getAdminPort());
                brokerInfo.setUsername(jmsInfo.getUsername());
                brokerInfo.setPassword(jmsInfo.getPassword());
                adminFacadeFactory = JEEMXBasedAdminFacadeFactory.newFactory(brokerInfo);
                adminFacadeFactory.getDestinationsFacade().deleteQueue(realQueueName);
            } finally {
                if (adminFacadeFactory != null) {
                    adminFacadeFactory.clear();
                }
            }
        }
    }

    @Override
    public long getConsumerCountSize(JMSInfo jmsInfo, String realQueueName) throws Exception {
        JMXAdminFacadeFactory adminFacadeFactory = null;
        try {
            BrokerInfo brokerInfo = new BrokerInfo();
            // Only the first listed host is asked, so the count reflects that broker alone.
            brokerInfo.setHost(jmsInfo.getHosts().split(",")[0]);
            brokerInfo.setPort(jmsInfo.getAdminPort());
            brokerInfo.setUsername(jmsInfo.getUsername());
            brokerInfo.setPassword(jmsInfo.getPassword());
            adminFacadeFactory = JEEMXBasedAdminFacadeFactory.newFactory(brokerInfo);
            return adminFacadeFactory.getMonitorFacade().getQueue(realQueueName).getConsumerCount();
        } finally {
            if (adminFacadeFactory != null) {
                adminFacadeFactory.clear();
            }
        }
    }

    @Override
    public long getQueueMessageSize(JMSInfo jmsInfo, String realQueueName) throws Exception{
        JMXAdminFacadeFactory adminFacadeFactory = null;
        try {
            BrokerInfo brokerInfo = new BrokerInfo();
            brokerInfo.setHost(jmsInfo.getHosts().split(",")[0]);
            brokerInfo.setPort(jmsInfo.getAdminPort());
            brokerInfo.setUsername(jmsInfo.getUsername());
            brokerInfo.setPassword(jmsInfo.getPassword());
            adminFacadeFactory = JEEMXBasedAdminFacadeFactory.newFactory(brokerInfo);
            // Reports the queue size from the first host, which is the same figure getQueueInfo
            // uses as a queue's total.
            return adminFacadeFactory.getMonitorFacade().getQueue(realQueueName).getQueueSize();
        } finally {
            if (adminFacadeFactory != null) {
                adminFacadeFactory.clear();
            }
        }
    }

    @Override
    public QueuePanel getQueueInfo(JMSInfo jmsInfo, String filterQueueName) throws Exception {
        JMXAdminFacadeFactory adminFacadeFactory = null;
        try {
            BrokerInfo brokerInfo = new BrokerInfo();
            brokerInfo.setHost(jmsInfo.getHosts().split(",")[0]);
            brokerInfo.setPort(jmsInfo.getAdminPort());
            brokerInfo.setUsername(jmsInfo.getUsername());
            brokerInfo.setPassword(jmsInfo.getPassword());
            adminFacadeFactory = JEEMXBasedAdminFacadeFactory.newFactory(brokerInfo);

            Collection<ConnectionViewMBean> connections = adminFacadeFactory.getMonitorFacade().getConnections();
            // Connections are indexed by connection id so the consumer loop below can attach
            // connection details to each consumer.
            Map<String, ConnectionInfo> connectionInfoMap = new HashMap<>(8);
            for (ConnectionViewMBean connectionViewMBean : connections) {
                String address = connectionViewMBean.getRemoteAddress();
                String connectionId = connectionViewMBean.getConnectionId();
                ConnectionInfo connectionInfo = new ConnectionInfo();
                connectionInfo.setRemoteAdress(address);
                // The broker address pairs the queried host with the client port from JMSInfo, not
                // the admin port used for JMX.
                connectionInfo.setBrokerAdress(brokerInfo.getHost() + ":" + jmsInfo.getPort());
                connectionInfo.setConnectionId(connectionId);
                connectionInfoMap.put(connectionId, connectionInfo);
            }

            Collection<QueueViewMBean> queueViewMBeans = adminFacadeFactory.getMonitorFacade().getQueues();
            QueuePanel panel = new QueuePanel();
            List<QueueInfo> queueList = new ArrayList<>(64);
            int totalQueueSize = 0;
            for (QueueViewMBean queueViewMBean : queueViewMBeans) {
                String queueName = queueViewMBean.getName();
                if (!isOpenQueue(queueName, jmsInfo.getVhost())) {
                    continue;
                }
                // Counted before the name filter, so totalCount covers every queue that passes
                // isOpenQueue and is never less than filteredCount.
                totalQueueSize++;
                // 过滤列表
                if (StringUtils.isNotEmpty(filterQueueName) && !queueName.contains(filterQueueName)) {
                    // The filter is a case-sensitive substring match on the full broker name,
                    // including any vhost prefix; an empty filter keeps every counted queue.
                    continue;
                }
                long queueSize = queueViewMBean.getQueueSize();
                long flightCount = queueViewMBean.getInFlightCount();
                QueueInfo queue = new QueueInfo();
                // Strips the vhost and its separator: vhost "v1" with queue "v1_order" gives
                // "order", while BESMQ, broadcast and DLQ names are shown whole.
                queue.setName(queueName.startsWith(jmsInfo.getVhost()) ? queueName.substring(jmsInfo.getVhost().length() + 1) : queueName);
                queue.setTotal(queueSize);
                queue.setUnacknowledged(flightCount);
                // Ready is total minus in-flight: 10 queued with 3 in flight gives 7 ready.
                queue.setReady(queueSize - flightCount);
                // The state is a fixed value and is not read from the broker.
                queue.setState("running");
                queue.setVhost(jmsInfo.getVhost());
                List<ConsumerInfo> consumerInfos = new ArrayList<>(4);
                Collection<SubscriptionViewMBean> consumers = adminFacadeFactory.getMonitorFacade().getQueueConsumers(queueName);
                for (SubscriptionViewMBean cons : consumers) {
                    ConsumerInfo consumerInfo = new ConsumerInfo();
                    consumerInfo.setPrefetchsize(cons.getPrefetchSize());
                    // The tag joins client id and session id, and the connection is looked up in
                    // the map by client id, which gives null when no entry matches.
                    consumerInfo.setConsumerTag(cons.getClientId() + ":" + cons.getSessionId());
                    consumerInfo.setConnectionInfo(connectionInfoMap.get(cons.getClientId()));
                    consumerInfos.add(consumerInfo);
                }
                queue.setConsumers(consumerInfos);
                queueList.add(queue);
            }
            panel.setFilteredCount(queueList.size());
            panel.setQueueInfos(queueList);
            panel.setTotalCount(totalQueueSize);
            return panel;
        } finally {
            if (adminFacadeFactory != null) {
                adminFacadeFactory.clear();
            }
        }
    }

    /**
     * Case-sensitive prefix tests that decide both the total count and which queues can appear in
     * the panel.
     */
    private boolean isOpenQueue(String queueName, String vhost) {
        // 只统计本vhost队列、BESMQ开头的队列、广播队列和DLQ开头的队列
        String commonQueuePrefix = "BESMQ";
        String broadcastPrefix = "broadcast";
        String dlqPrefix = "DLQ";
        return queueName.startsWith(vhost) ||
                queueName.startsWith(commonQueuePrefix) ||
                queueName.startsWith(broadcastPrefix) ||
                queueName.startsWith(dlqPrefix);
    }
}
