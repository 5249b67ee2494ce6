// Stand-in for the distributed-transaction service's SDK entry: a simple EC (SimpleECSession) for the
// thread's database transaction. The scene and serializer name what the service would store; the
// stand-in keeps the registered messages themselves, so it reads neither.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.simpleec.SimpleECSession;

public class DtxFactory {

    public static SimpleECSession createSimpleEc(String scene, String serializer) {
        return new SimpleECSession();
    }
}
