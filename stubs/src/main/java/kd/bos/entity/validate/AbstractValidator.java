// Stand-in for the platform's AbstractValidator: checks the data entities of an operation before
// its transaction; each error message is tied to the entity it rejects.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<Object[]> errors = new ArrayList<>();

    /** Called by the operation before validate. */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[] {dataEntity, message});
    }

    /** The errors added so far, each {ExtendedDataEntity, message}. */
    public List<Object[]> getErrors() {
        return errors;
    }
}
