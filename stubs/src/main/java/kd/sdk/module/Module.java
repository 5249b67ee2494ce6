// Stand-in for the platform SDK's module marker interface, implemented by module descriptors.
package kd.sdk.module;

public interface Module {
}
