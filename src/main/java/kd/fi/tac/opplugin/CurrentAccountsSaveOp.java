/*
 * Validates and prepares current-account setup bills on save. A validator registered in
 * onAddValidators runs three checks in order. The first looks for duplicate accounts across entry
 * rows. The second looks for bad-debt accrual dimensions outside the row's accounting and custom
 * dimensions. The third looks for apply organisations already paired with the same account table
 * in other tac_account records. The first two checks end validation when they fail.
 * beginOperationTransaction then marks new bills as enabled before they are written.
 */
package kd.fi.tac.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存-操作插件
 *
 */
public class CurrentAccountsSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The anonymous validator keeps all its state in locals, so each validate call starts
        // fresh. Errors are attached through addMessage rather than thrown.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // accountIds is filled across every bill in the batch, so a second row with the
                // same account id in any bill adds its number;name pair. The sets keep each
                // repeated account and each dimension message only once.
                List<Long> accountIds = new ArrayList<>(2);
                Set<String> repeatedAccountNames = new HashSet<>(2);
                Set<String> errBaddebtDimMessages = new HashSet<>(2);

                ExtendedDataEntity[] datas = this.getDataEntities();
                for(ExtendedDataEntity data : datas) {
                    // 单据
                    DynamicObject bill = data.getDataEntity();
                    // 分录
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                    // 核算科目是否重复，如果重复，弹框提示
                    for(DynamicObject row : entry) {
                        // Rebuilt for each row, it holds the base-data ids from this row's
                        // accountingdim and diydimension entries, which the accrual dimensions are
                        // checked against.
                        List<Long> accountAndDiyDimIds = new ArrayList<>(2);

                        Long accountId = row.getLong("account.id");
                        if(accountIds.contains(accountId)) {
                            repeatedAccountNames.add(row.getString("account.number") + ";" + row.getString("account.name"));
                        }
                        accountIds.add(accountId);

                        // 开启坏账计提，判断坏账计提与维度、自定义维度是否存在包含关系，超出范围弹框提示
                        boolean isDebtAccural = row.getBoolean("ispartdebtacc");
                        if(isDebtAccural) {
                            // 核算维度数据
                            DynamicObjectCollection accountDims = row.getDynamicObjectCollection("accountingdim");
                            // Entries whose fbasedataid is empty add nothing, so an empty
                            // dimension never satisfies the check below.
                            for (DynamicObject accountDim : accountDims) {
                                DynamicObject baseDataObj = accountDim.getDynamicObject("fbasedataid");
                                if (baseDataObj != null) {
                                    accountAndDiyDimIds.add(baseDataObj.getLong("id"));
                                }
                            }

                            // 自定义维度数据
                            DynamicObjectCollection diyDims = row.getDynamicObjectCollection("diydimension");
                            for (DynamicObject diyDim : diyDims) {
                                DynamicObject baseDataObj = diyDim.getDynamicObject("fbasedataid");
                                if (baseDataObj != null) {
                                    accountAndDiyDimIds.add(baseDataObj.getLong("id"));
                                }
                            }

                            DynamicObjectCollection accrualDims = row.getDynamicObjectCollection("accrualdim");
                            for (DynamicObject accrualDim : accrualDims) {
                                DynamicObject baseDataObj = accrualDim.getDynamicObject("fbasedataid");
                                // An accrual dimension passes when it is empty or its id appears
                                // among the row's accounting or custom dimension ids. For example,
                                // accounting ids [11, 12] and accrual ids [12, 13] reject only 13,
                                // giving one message for the account.
                                if (baseDataObj == null || accountAndDiyDimIds.contains(baseDataObj.getLong("id"))) {
                                    continue;
                                }

                                String message = String.format(
                                        ResManager.loadKDString(
                                                "科目“%1$s;%2$s”：坏账计提维度需在核算维度或自定义维度中，请修改。", "CurrentAccountsSaveOp_0", "fi-tac", new Object[0]),
                                        row.getString("account.number"), row.getString("account.name"));
                                errBaddebtDimMessages.add(message);
                            }
                        }
                    }
                }
                // Duplicate accounts take priority over dimension errors: only the duplicate
                // message is raised, always on the first bill, and the organisation check is
                // skipped.
                if(repeatedAccountNames.size() > 0) {
                    addMessage(datas[0], String.format(
                            ResManager.loadKDString("存在相同的往来科目”%1$s“，请修改。", "CurrentAccountsSaveOp_1", "fi-tac", new Object[0]),
                            String.join(",", repeatedAccountNames)));
                    return;
                }

                // Dimension messages are joined one per line and also attached to the first bill;
                // returning here skips the database query below.
                if(errBaddebtDimMessages.size() > 0) {
                    addMessage(datas[0], String.join("\n", errBaddebtDimMessages));
                    return;
                }

                // 应用核算组织
                List<Long> applyOrgIds = new ArrayList<>(16);
                // 排除单据自身
                List<Long> billIds = new ArrayList<>(datas.length);
                for(ExtendedDataEntity data : datas) {
                    billIds.add(data.getDataEntity().getLong("id"));
                }
                // The account table comes from the first bill only, every bill of the batch is
                // excluded, and every bill in the batch is compared against the apply
                // organisations found for that table.
                Long accountTableId = datas[0].getDataEntity().getLong("accounttable.id");
                QFilter filter = new QFilter("accounttable", "=", accountTableId);
                filter.and("id", "not in", billIds);
                // Selecting the entry field orgentry.applyorg yields one row per apply
                // organisation of each other record, so applyOrgIds collects every organisation
                // already used with this account table.
                DynamicObjectCollection tacAccounts = QueryServiceHelper.query("tac_account",
                        "org,orgentry.applyorg", new QFilter[]{filter});
                for(DynamicObject account : tacAccounts) {
                    long applyOrgId = account.getLong("orgentry.applyorg");
                    applyOrgIds.add(applyOrgId);
                }
                // With no other record for the table there is nothing to clash with.
                if(applyOrgIds.size() == 0) {
                    return;
                }

                // 组织错误弹框提示语
                List<String> orgNames = new ArrayList<>(16);
                for(ExtendedDataEntity data : datas) {
                    orgNames.clear();
                    DynamicObject bill = data.getDataEntity();
                    // 核算组织
                    long orgId = bill.getLong("org.id");
                    // 应用核算组织
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("orgentry");
                    // 应用核算组织和科目表组合存在，提示错误
                    for(DynamicObject row : entry) {
                        long applyOrgId = row.getLong("applyorg.id");
                        // Each of the bill's apply organisations that already appears elsewhere
                        // has its name collected for the error text.
                        if(applyOrgIds.contains(applyOrgId)) {
                            orgNames.add(row.getString("applyorg.name"));
                        }
                    }

                    if(orgNames.size() > 0) {
                        String orgName = String.join(",", orgNames);
                        addMessage(data, String.format(
                                ResManager.loadKDString("核算组织“%1$s”、科目表“%2$s”的组合已存在，请输入其他值。", "CurrentAccountsSaveOp_2", "fi-tac", new Object[0]),
                                orgName, bill.getString("accounttable.name")));
                    }
                }
            }

        });


    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 前台单据没保存是默认启用
        DynamicObject[] bills = e.getDataEntities();
        // Each bill's state is checked. Bills not loaded from the database are set to enable
        // "1", while bills loaded from the database keep their stored flag.
        for (DynamicObject bill : bills) {
            if(!bill.getDataEntityState().getFromDatabase()) {
                bill.set("enable", "1");
            }
        }
    }
}
