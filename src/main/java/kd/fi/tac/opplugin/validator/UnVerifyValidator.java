/*
 * Rejects reverse verification of verify records in three cases: the record was already written
 * off; no tac book exists for its org and book type; or its verify date is on or before the end of
 * the book's current period and a non-period tac_balance row exists for that org, book type and
 * period. The first pass flags written-off records and collects org ids, so all books load in one
 * BookHelper call. The second pass keys each record into that book map and checks balances.
 * Balance existence is cached per org, book type and period, so records sharing a period cost one
 * query.
 */
package kd.fi.tac.opplugin.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.helper.BookHelper;

/**
 *  反核销校验
 */
public class UnVerifyValidator extends AbstractValidator {


    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.getDataEntities();
        // A set, so records that share an org ask for its books only once.
        Set<Long> orgIds = new HashSet<>(datas.length);
        for(ExtendedDataEntity data : datas){
            DynamicObject verifyRecord = data.getDataEntity();

            // 已经做过红冲，不允许再次反核销
            boolean hadWrittenOff = verifyRecord.getBoolean("hadwrittenoff");
            if(hadWrittenOff){
                this.addErrorMessage(data,ResManager.loadKDString("业务核销记录已被红冲，不允许反核销。","UnVerifyValidator_1","fi-tac"));
            }

            orgIds.add(verifyRecord.getLong("org.id"));
        }

        Map<String,Boolean> existsbalanceMap = new HashMap<>(8);
        Map<String,DynamicObject> tacBooks  = BookHelper.getTacBooks(orgIds,false);
        for(ExtendedDataEntity data : datas){
            DynamicObject verifyRecord = data.getDataEntity();

            String bookTypeName = verifyRecord.getString("booktype.name");
            String orgName = verifyRecord.getString("org.name");
            long orgId = verifyRecord.getLong("org.id");
            long bookTypeId = verifyRecord.getLong("booktype.id");
            String uniqueKey = orgId+"_"+bookTypeId;
            Date verifyDate = verifyRecord.getDate("verifydate");

             DynamicObject tacBook = tacBooks.get(uniqueKey);
            // The first loop never skips a record, so a written-off record with no book gets both
            // error messages.
            if(tacBook == null){
                this.addErrorMessage(data ,String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：找不到往来账簿，请先创建往来账簿。","UnVerifyValidator_3","fi-tac"),orgName,bookTypeName));
                continue;
            }
            DynamicObject curPeriod = tacBook.getDynamicObject("curperiod");
            // A book without a current period skips the balance check, so the record passes this
            // validator.
            if(ObjectUtils.isEmpty(curPeriod)){
                continue;
            }

            // 核销日期晚于往来账簿当前期间结束日期，不做余额校验
            Date endDate = curPeriod.getDate("enddate");
            // Only a verify date on or before the period end reaches the balance check; an equal
            // date gives compareTo 0 and is still checked.
            if(verifyDate.compareTo(endDate) > 0){
                continue;
            }

            long curPeriodId = curPeriod.getLong("id");
            // The key is rebuilt with the period id so that the cache entry belongs to one period
            // of one book.
            uniqueKey = orgId+"_"+bookTypeId+"_"+curPeriodId;
            Boolean isExist = existsbalanceMap.get(uniqueKey);
            // A null entry means this org, book type and period has not been queried yet; after
            // the query both true and false are cached, so the query runs only once per key.
            if(ObjectUtils.isEmpty(isExist)){
                QFilter filter = new QFilter("org","=",orgId);
                filter.and("booktype","=",bookTypeId);
                filter.and("period","=",curPeriodId);
                filter.and("isperiod" ,"=",Boolean.FALSE);
                isExist = QueryServiceHelper.exists("tac_balance",new QFilter[]{filter});
                existsbalanceMap.put(uniqueKey,isExist);
            }
            //  非期间余额存在,不允许反核销
            if(isExist){
                this.addErrorMessage(data, ResManager.loadKDString("当前期间存在往来余额，不允许反核销。","UnVerifyValidator_2","fi-tac"));
            }
        }

    }
}
