// Stand-in for the platform's IRefrencedataProvider: fills the base data that loaded entities reference.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntitys, IDataEntityType dType);
}
