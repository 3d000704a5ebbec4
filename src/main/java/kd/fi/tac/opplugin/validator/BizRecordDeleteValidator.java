/*
 * Blocks deletion of business accounting records that are still referenced by balance rows or by
 * verify record entries. It gathers the selected record ids and their orgs, then runs one query
 * per referencing entity for the matching ids. Finally it reports, for each record, which
 * referencing entities hold it, using their localized display names.
 */
package kd.fi.tac.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 业务核算数据删除校验
 */
public class BizRecordDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();

        // 选中删除的业务核算数据id
        Set<Long> bizRecordIds = new HashSet<>(datas.length);
        Set<Long> orgIds = new HashSet<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            bizRecordIds.add(bill.getLong("id"));
            orgIds.add(bill.getLong("org.id"));
        }

        // 业务核算余额表：通过业务核算记录关联关系进行校验
        Set<Long> existBalanceIds = new HashSet<>(datas.length);
        // The org filter narrows the scan to the selected records' orgs. Only bizrecordid is
        // selected, because only whether a reference exists matters.
        DataSet balanceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tac_balance",
            "bizrecordid",
            new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("bizrecordid", "in", bizRecordIds)},
            null);
        for (Row row : balanceDataSet) {
            existBalanceIds.add(row.getLong("bizrecordid"));
        }
        balanceDataSet.close();

        // 业务核算审核记录：通过核算结果记录关联关系进行校验
        Set<Long> existVerifyRecordIds = new HashSet<>();
        // Verify records link through their entry rows, so both the filter and the selected field
        // use the entry.bizrecordid path.
        DataSet verifyRecordDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "tac_bizverifyrecord", "entry.bizrecordid",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("entry.bizrecordid", "in", bizRecordIds)},
                null);
        for (Row row : verifyRecordDataSet) {
            existVerifyRecordIds.add(row.getLong("entry.bizrecordid"));
        }
        verifyRecordDataSet.close();

        // Entity metadata is loaded once, outside the loop, only to supply localized display names
        // for the error message.
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType("tac_balance");
        MainEntityType verifyRecordEntityType = MetadataServiceHelper.getDataEntityType("tac_bizverifyrecord");
        // 循环判断是否合法
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // Boxed as a Long so contains compares it against the Long ids collected from the
            // query rows.
            Long billPkId = bill.getLong("id");
            List<String> errorInfoList = new ArrayList<>(2);
            if (existBalanceIds.contains(billPkId)) {
                errorInfoList.add(balanceEntityType.getDisplayName().getLocaleValue());
            }
            if (existVerifyRecordIds.contains(billPkId)) {
                errorInfoList.add(verifyRecordEntityType.getDisplayName().getLocaleValue());
            }

            if (errorInfoList.size() > 0) {
                // A record referenced by both entities gets the two display names joined as
                // "balance、verify record". A record referenced by neither gets no message.
                String errMsg = String.join("、", errorInfoList);
                String billNo = bill.getString("billno");
                this.addErrorMessage(data,
                    String.format(
                        ResManager.loadKDString("单据编号%1$s被相关业务（%2$s）引用，不允许操作。", "BizRecordDeleteValidator_0",
                            "fi-tac", new Object[0]),
                        billNo, errMsg));
            }
        }
    }
}
