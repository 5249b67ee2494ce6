// Stand-in for the pigeon server's choice of store: the configurations registered for ServiceLoader,
// looked up by business type; every region uses the store of the MQ business type "mq".
package kd.bos.pigeon.core.store.db;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class StoreDbConfigFactory {

    private static volatile List<IStoreDbConfig> configs;

    public static IStoreDbConfig getDbConfigByRegion(String region) {
        return getDbConfigByBizType(MqStoreDbConfig.BIZ_TYPE);
    }

    public static IStoreDbConfig getDbConfigByBizType(String bizType) {
        for (IStoreDbConfig config : getConfigs()) {
            if (config.getBizType().equals(bizType)) {
                return config;
            }
        }
        throw new IllegalArgumentException("no pigeon store configured for business type " + bizType);
    }

    public static List<IStoreDbConfig> getConfigs() {
        if (configs == null) {
            List<IStoreDbConfig> list = new ArrayList<>();
            for (IStoreDbConfig config : ServiceLoader.load(IStoreDbConfig.class)) {
                list.add(config);
            }
            configs = list;
        }
        return configs;
    }
}
