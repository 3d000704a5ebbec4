// Stand-in for the host platform (kd.bos API): base class of the checks an operation runs over its rows
// before its transaction; a row that gets an error message is left out of the operation.
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    /** the id of the entity the operation runs on */
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    /** the rows this validator checks (the host sets them before validate) */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateResult validateResult = new ValidateResult();
    private final Set<ExtendedDataEntity> failed = Collections.newSetFromMap(new IdentityHashMap<>());

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** an error on this row: the row drops out of the operation */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message);
    }

    /** a message on this row; like addErrorMessage it keeps the row out of the operation */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        DynamicObject row = dataEntity.getDataEntity();
        Object pk = row == null ? null : row.getPkValue();
        validateResult.addErrorInfo(new OperateErrorInfo(message, pk));
        failed.add(dataEntity);
    }

    /** the messages this validator gave since the host last handed it rows */
    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** the rows that got a message (by identity) */
    public Set<ExtendedDataEntity> getFailedDataEntities() {
        return failed;
    }

    /** called by the host before each run: forgets earlier messages */
    public void resetResult() {
        validateResult = new ValidateResult();
        failed.clear();
    }
}
