/*
 * Returns a shared queue admin for type "besmq" or "tlq", each built once at class load; any other
 * type yields null.
 */
package kd.bos.mq.jms;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mq.jms.bes.BESJMSAdmin;
import kd.bos.mq.jms.tlq.TLQJMSAdmin;

/**
 * jms队列管理接口工厂
 */
public class JMSAdminFactory {
    private static Map<String ,JMSAdmin> jmsAdminImpl = new HashMap<>();

    static {
        jmsAdminImpl.put("besmq", new BESJMSAdmin());
        jmsAdminImpl.put("tlq", new TLQJMSAdmin());
    }

    public static JMSAdmin getJMSAdminImpl(String type){
        return jmsAdminImpl.get(type);
    }
}
