// Stand-in for the platform's web dispatch helper. The module only loads it by name before it
// reads the apps' queue files, so it is empty.
package kd.bos.web;

public class DispatchServiceHelper {
}
