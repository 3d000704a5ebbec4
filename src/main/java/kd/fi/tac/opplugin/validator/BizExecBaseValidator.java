/*
 * Checks a batch of business accounting scheme records before execution for one business node. It
 * attaches an error message to each failing record instead of stopping at the first failure. The
 * constructor looks up the task-flow node map once from the node's enum value. The period check
 * and the last-scheme check read that map's "startPeriodKey" and "basedataEntity" entries. Each
 * check first collects ids from all records so it can make batched lookups, then walks the records
 * again to attach the helper's message, so one record can collect several errors.
 */
package kd.fi.tac.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizExecOrderHelper;
import kd.fi.tac.common.helper.BizMutexLockHelper;
import kd.fi.tac.common.helper.BizValidateHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.common.utils.StringUtils;

/**
 * 业务核算执行任务的校验基类
 *
 */
public class BizExecBaseValidator extends AbstractValidator {

    /**
     * 对应的业务执行节点
     */
    private TacBizEnum tacBizEnum;
    /**
     * 任务流的当前节点
     */
    private Map<String, Object> currentNode;

    /**
     * @param tacBizEnum 对应的业务执行节点
     */
    public BizExecBaseValidator(TacBizEnum tacBizEnum) {
        this.tacBizEnum = tacBizEnum;
        // Resolved once per validator instance; the period and last-scheme checks later read its
        // startPeriodKey and basedataEntity entries.
        this.currentNode = BizExecOrderHelper.getCurrentNode(tacBizEnum.getValue());
    }

    @Override
    public void validate() {
        // validate itself never returns early, so all four checks run even when an earlier one has
        // already flagged a record.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 1.校验保存的期间不能大于核算启用期间
        this.validateBookPeriod(dataEntities);
        // 2.保存时校验上期方案是否是手工方案。
        this.validateLastScheme(dataEntities);
        // 4.校验方案是否可以新增或修改
        this.validateBizMutext(dataEntities);
        // 5.校验本期业务单据是否已经核算完毕
        this.validateCurBizBill(dataEntities);
    }

    /**
     * 5.校验本期业务单据是否已经核算完毕
     *
     * @param dataEntities
     *            dataEntities
     */
    private void validateCurBizBill(ExtendedDataEntity[] dataEntities) {
        // 提取单据映射待保存的数据
        List<DynamicObject> schemeList = new ArrayList<>(this.getDataEntities().length);
        // Reads the validator's own entities rather than the parameter; validate passes that same
        // array, so both loops see the same records.
        for (ExtendedDataEntity data : this.getDataEntities()) {
            schemeList.add(data.getDataEntity());
        }
        // The helper answers for the whole batch in one call, keyed by scheme id; a record whose
        // id is absent from the map, or maps to an empty message, passes.
        Map<Long, String> errMsgMap = BizValidateHelper.validatorCurPeriodBizBill(tacBizEnum.getValue(), schemeList);
        // 是否有异常，当前错误信息提示
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long schemeId = data.getLong("id");
            String errMsg = errMsgMap.get(schemeId);
            if (!CommonUtils.isEmpty(errMsg)) {
                this.addErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * 1.校验保存的期间不能大于核算启用期间
     *
     * @param dataEntities
     *            dataEntities
     */
    protected void validateBookPeriod(ExtendedDataEntity[] dataEntities) {
        // 当前批量保存时，关联的核算组织和账簿类型
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        // Distinct ids go into two separate sets, so records that share an org or a book type add
        // only one entry each; records are matched to books per pair further down.
        Set<Long> booktypeIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            orgIds.add(data.getLong("org.id"));
            booktypeIds.add(data.getLong("booktype.id"));
        }
        // 已经设置账簿期间的账簿信息
        String startPeriodKey = String.valueOf(currentNode.get("startPeriodKey"));
        Map<String, DynamicObject> hadSetPeriodBookMap =
            BookHelper.getHadSetPeriodBook(orgIds, booktypeIds,
                startPeriodKey + ",startperiod,finish,curperiod,org,booktype");

        // 是否有异常，当前错误信息提示
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The key has the form "org_booktype", so org 100 and book type 200 give "100_200".
            // When no book matches, book is null and is still handed to the helper.
            String key = data.getString("org.id") + "_" + data.getString("booktype.id");
            DynamicObject book = hadSetPeriodBookMap.get(key);
            String validateMsg = BizValidateHelper.validateBookPeriod(data, book, tacBizEnum);
            if (StringUtils.isNotEmpty(validateMsg)) {
                this.addErrorMessage(dataEntity, validateMsg);
            }
        }
    }

    /**
     * 2.保存时校验上期方案是否是手工方案。
     * 
     * @param dataEntities
     *            dataEntities
     */
    protected void validateLastScheme(ExtendedDataEntity[] dataEntities) {
        // 先把当前传入的数据的上期方案id准备好
        List<Long> lastSchemeIds = new ArrayList<>(5);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long srcschemeid = data.getLong("srcschemeid");
            // A zero srcschemeid means the record has no last-period scheme, so it adds nothing to
            // the query.
            if (srcschemeid != 0) {
                lastSchemeIds.add(srcschemeid);
            }
        }
        // The load is skipped entirely when no record names a last scheme, so no query with an
        // empty in-filter is issued.
        if (!lastSchemeIds.isEmpty()) {
            // 加载上期方案的期间信息
            Map<Object, DynamicObject> lastSchemeMap =
                BusinessDataServiceHelper.loadFromCache(String.valueOf(currentNode.get("basedataEntity")),
                    "period,isperiod", new QFilter[] {new QFilter("id", "in", lastSchemeIds.toArray())});
            // 循环判断是否合法
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                // 上期方案id
                long srcschemeid = data.getLong("srcschemeid");
                // 获取上期方案数据进行校验
                DynamicObject lastScheme = lastSchemeMap.get(srcschemeid);
                // Records with srcschemeid 0, or whose scheme was not loaded, reach the helper
                // with a null lastScheme; the helper decides what that means.
                String validateMsg = BizValidateHelper.validateLastScheme(lastScheme, data, tacBizEnum);
                if (StringUtils.isNotEmpty(validateMsg)) {
                    this.addErrorMessage(dataEntity, validateMsg);
                }
            }
        }
    }

    /**
     * 4.校验方案是否可以新增或修改
     *
     * @param dataEntities
     *            dataEntities
     */
    protected void validateBizMutext(ExtendedDataEntity[] dataEntities) {
        // Keys are distinct "org_booktype" pairs, so the mutex helper is asked once per pair even
        // when several records share one.
        Set<String> lockKeys = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String lockKey = data.getLong("org.id") + "_" + data.getLong("booktype.id");
            lockKeys.add(lockKey);
        }
        Map<String, String> mutexMap = BizMutexLockHelper.getMutextBizname(lockKeys);
        // If no pair has a running mutex business, every record passes and the second loop is
        // skipped.
        if (ObjectUtils.isEmpty(mutexMap)) {
            return;
        }
        // 循环判断是否合法
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The key must be built the same way as above, from getLong, so the string matches the
            // keys returned in mutexMap.
            String lockKey = data.getLong("org.id") + "_" + data.getLong("booktype.id");
            // 获取正在执行的互斥业务名称
            String mutextBizname = mutexMap.get(lockKey);
            if (StringUtils.isNotEmpty(mutextBizname)) {
                // The message names the org and the book type by their display names, together
                // with the business that is already running.
                this.addErrorMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString(
                            "核算组织“%1$s”、账簿类型“%2$s”，正在执行“%3$s”操作，请稍后再试。", "BizExecBaseValidator_5",
                            "fi-tac", new Object[0]),
                        data.getString("org.name"), data.getString("booktype.name"), mutextBizname));
            }
        }
    }

}
