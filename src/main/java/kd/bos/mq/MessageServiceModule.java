/*
 * Declares the kd.bos.mq SDK module, which covers the kd.bos.mq package; the class has no body.
 */
package kd.bos.mq;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name="kd.bos.mq",desc="MQ服务",  includePackages = "kd.bos.mq")
public class MessageServiceModule implements Module {

}
