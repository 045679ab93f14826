// Stand-in for the platform's BaseDataCheckRefrenceResult: where a base-data record is referenced.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final Object refenceKey;

    public BaseDataCheckRefrenceResult(Object refenceKey) {
        this.refenceKey = refenceKey;
    }

    /** The entities that reference the record, joined by commas. */
    public Object getRefenceKey() {
        return refenceKey;
    }
}
