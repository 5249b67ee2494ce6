// Stand-in for the vendor's JMX admin client factory (BES MQ): hands out the admin facades of one
// broker; clear() closes its JMX connection.
package com.bes.mq.admin.facade.impl.jeemx;

import com.bes.mq.admin.facade.api.DestinationsFacade;
import com.bes.mq.admin.facade.api.MonitorFacade;

public interface JMXAdminFacadeFactory {

    DestinationsFacade getDestinationsFacade();

    MonitorFacade getMonitorFacade();

    void clear();
}
