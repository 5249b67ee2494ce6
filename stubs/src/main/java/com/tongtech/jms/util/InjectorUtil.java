// Stand-in for the vendor's JMS client set-up hook (TLQ); the ActiveMQ-backed stand-ins
// need no set-up before parsing addresses, so init() does nothing.
package com.tongtech.jms.util;

public final class InjectorUtil {

    private InjectorUtil() {
    }

    public static void init() {
    }
}
