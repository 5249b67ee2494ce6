// Stand-in for the distributed-transaction service's history cleaner. The stand-in's simple EC
// (SimpleECSession) keeps nothing once it has sent its messages, and the received marks belong to the
// consumer's database, where they keep a later redelivery from being consumed again: there is no
// history to clean.
package kd.bos.kdtx.server.tasks;

public class HistoryCleaner {

    public static void cleanSimpleECHistory(String xid) {
    }
}
