// Stand-in for the platform's transaction listener: told once, after the transaction has ended.
package kd.bos.db.tx;

public interface CommitListener {

    void onCommitted();

    void onRollbacked();
}
