/*
 * List plugin shared by bill forms that narrows rows by the isperiod custom parameter and caps the
 * batch size for audit and unaudit.
 */
package kd.fi.tac.formplugin.common;

import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * <p>银行基础档案基类-list插件
 */
public class TacBillCommonList extends TacCommonList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 提取从列表传递过来的参数 - 期初/期间
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        Object isperiod = param.getCustomParam("isperiod");
        if (!ObjectUtils.isEmpty(isperiod)) {
            List<QFilter> qFilters = e.getQFilters();
            // Any non-empty value other than the text true, such as Boolean.FALSE or "false",
            // selects the rows with isperiod = false; when the parameter is absent, no filter is
            // added.
            if ("true".equals(isperiod.toString())) {
                // 期间列表
                qFilters.add(new QFilter("isperiod", "=", Boolean.TRUE));
            } else {
                // 期初列表
                qFilters.add(new QFilter("isperiod", "=", Boolean.FALSE));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        // Audit and unaudit run in batches of 10 rows through the batchop_batchsize option
        // variable; other operations are left unchanged here.
        if ("audit".equals(key) || "unaudit".equals(key)) {
            // 控制审核反审核每次10条
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(10));
        }
    }
}
