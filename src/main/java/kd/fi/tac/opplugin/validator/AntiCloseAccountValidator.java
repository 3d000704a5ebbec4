/*
 * Decides whether a bookkeeping record may be reopened for its current period. Records that are
 * not enabled, or whose current period equals the start period, are rejected outright. All others
 * are checked by querying whether a bad-debt accrual scheme was already executed in the current
 * period. validateBizExeced is shared logic: it builds the query filters from the record and adds
 * an error naming the business when a match exists.
 */
package kd.fi.tac.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;

/**
 * 反关账校验器
 * 1   未启用或当前期间等于启用期间时，无需反关账
 * 2   当前期间已执行坏账计提时，不允许反关账
 */
public class AntiCloseAccountValidator extends AbstractValidator {

    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // A false finish flag means the book is not enabled, so there is nothing to reopen;
            // the period comparison is skipped.
            if (!data.getBoolean("finish")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "核算组织“%1$s”、账簿类型“%2$s”：未启用，无需反关账。", "AntiCloseAccountOp_1","fi-tac",
                        new Object[0]),
                        data.getString("org.name"), data.getString("booktype.name")));
            } else if (data.getLong("startperiod.id") == data.getLong("curperiod.id")) {
                addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString(
                                "核算组织“%1$s”、账簿类型“%2$s”：当前期间=启用期间，无需反关账。",
                            "AntiCloseAccountOp_2","fi-tac",
                        new Object[0]),
                        data.getString("org.name"), data.getString("booktype.name")));
            } else {
                // Only reached for enabled books past their start period; passing true restricts
                // the query to schemes whose isperiod is false.
                validateBizExeced(dataEntity, "tac_baddebtaccrue", TacBizEnum.BADDEBTACCRUE, true);
            }
        }
    }


    /**
     * 验证 业务是否已经执行
     */
    private void validateBizExeced(ExtendedDataEntity dataEntity, String bizSchemeEntity,
                                   TacBizEnum bizEnum, boolean needCheckIsPeriod) {
        // Filters always pin org, book type and the record's current period; an executed status of
        // "1" is what counts as already run.
        DynamicObject data = dataEntity.getDataEntity();
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", data.getLong("org.id")));
        filters.add(new QFilter("booktype", "=", data.getLong("booktype.id")));
        filters.add(new QFilter("period", "=", data.getLong("curperiod.id")));
        // When needCheckIsPeriod is false, schemes are matched regardless of isperiod.
        if (needCheckIsPeriod) {
            filters.add(new QFilter("isperiod", "=", false));
        }
        filters.add(new QFilter("execstatus", "=", "1"));
        // Only existence is queried, so one matching scheme is enough to block reopening.
        boolean exists = QueryServiceHelper.exists(bizSchemeEntity,
            filters.toArray(new QFilter[0]));
        if (exists) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "核算组织“%1$s”、账簿类型“%2$s”、当前期间“%3$s”：已进行“%4$s”业务，无法反关账。",
                        "AntiCloseAccountOp_3","fi-tac",
                    new Object[0]), data.getString("org.name"),
                data.getString("booktype.name"), data.getString("curperiod.name"),
                bizEnum.getName()));
        }
    }
}
