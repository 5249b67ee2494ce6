// Stand-in for the platform's static id helper; ids come from IDService.
package kd.bos.id;

public class ID {

    public static long genLongId() {
        return IDService.get().genLongId();
    }
}
