/*
 * Refuses to delete a tac book that has finished initialization or that still has business
 * records, business verify records or balances under the same org and book type. Each check adds
 * its own message and none stops the others, so one book can receive up to four errors.
 */
package kd.fi.tac.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BookDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // There is no continue here, so the existence queries still run and every reason is
            // reported at once.
            if (data.getBoolean("finish")) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：已结束初始化，不允许删除往来账簿。",
                                "BookDeleteValidator_0", "fi-tac", new Object[0]),
                        data.getString("org" + "." + "name"),
                        data.getString("booktype" + "." + "name")));
            }
            // One filter on the org and book type ids is reused for all three existence queries
            // against tac_bizrecord, tac_bizverifyrecord and tac_balance.
            QFilter filter = new QFilter("org", QCP.equals, data.getLong("org" + "." + "id"));
            filter.and("booktype", QCP.equals, data.getLong("booktype" + "." + "id"));
            boolean exist = QueryServiceHelper.exists("tac_bizrecord", new QFilter[]{filter});
            if (exist) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：存在业务记录，不允许删除往来账簿。",
                                "BookDeleteValidator_1", "fi-tac", new Object[0]),
                        data.getString("org" + "." + "name"),
                        data.getString("booktype" + "." + "name")));
            }
            // exist is overwritten after each query, and each result is used only by the if that
            // follows it.
            exist = QueryServiceHelper.exists("tac_bizverifyrecord", new QFilter[]{filter});
            if (exist) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：存在业务核销记录，不允许删除往来账簿。",
                                "BookDeleteValidator_2", "fi-tac", new Object[0]),
                        data.getString("org" + "." + "name"),
                        data.getString("booktype" + "." + "name")));
            }
            exist = QueryServiceHelper.exists("tac_balance", new QFilter[]{filter});
            if (exist) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：存在往来余额，不允许删除往来账簿。",
                                "BookDeleteValidator_3", "fi-tac", new Object[0]),
                        data.getString("org" + "." + "name"),
                        data.getString("booktype" + "." + "name")));
            }
        }
    }
}
