// Stand-in for the vendor's JMS client URI helper (BES MQ); hands on to ActiveMQ's URISupport:
// parseComposite, applyParameters and the CompositeData member class are inherited.
package com.bes.mq.util;

public class URISupport extends org.apache.activemq.util.URISupport {
}
