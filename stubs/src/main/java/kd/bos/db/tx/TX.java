// Stand-in for the platform's TX: opens transactions.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
