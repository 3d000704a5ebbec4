/*
 * Decides whether a TAC account line matches a business record on every accounting dimension that
 * its account requires. isDimMatch finds the account's info by the record's org and the line's
 * account ID. It keeps only the dimension IDs that map to a business field, then checks each one
 * with compareSingleDimension. That method uses the field's type in the dimension config to pick a
 * text or an object comparison. A missing org, account or dimension map gives false; only a mapped
 * field that is absent from the record throws.
 */
package kd.fi.tac.common.match;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.pojo.AccountResultVo;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 科目
 *
 */
public class AccountMatcher {
    /**
     * 判断业务记录和TAC会计科目，是否维度都一致
     *
     * @param accountResultVo    当前遍历的TAC
     * @param bizRecord          当前遍历的业务记录
     * @param tacAccountInfos    TAC会计科目，按组织和科目ID分组
     * @param asstId2BizFieldMap 辅助属性ID和业务字段进行的映射关系
     */
    public static boolean isDimMatch(AccountResultVo accountResultVo, DynamicObject bizRecord, Map<Long,
            Map<Long, Map<String, Object>>> tacAccountInfos, Map<Long, String> asstId2BizFieldMap) {
        Long orgId = bizRecord.getLong("org.id");
        Long accountId = accountResultVo.getAccountId();

        // The lookup has two levels: first by org ID, then by account ID within that org.
        Map<Long, Map<String, Object>> accounts = tacAccountInfos.get(orgId);
        if (accounts == null || accounts.isEmpty()) {
            // 这里并没有抛KDBizException异常，而是跳过当前TAC
            return false;
        }
        Map<String, Object> accountInfo = accounts.get(accountId);
        if (accountInfo == null) {
            return false;
        }
        // 获取到TAC科目对应的有效维度ID
        List<Long> accountingDimIds = getValidAccountingDimIds(accountInfo, asstId2BizFieldMap);
        // 科目不需要核算维度，直接返回true
        if (accountingDimIds.isEmpty()) {
            // An account with no dimensions, or none mapped to a business field, matches without
            // looking at the line's dimension values.
            return true;
        }
        Map<Long, Object> asstactDims = accountResultVo.getAsstactDims();
        if (asstactDims == null || asstactDims.isEmpty()) {
            // The account needs dimensions but the line carries no values for them, so the two
            // cannot match.
            return false;
        }
        // dimConfig maps business field name to field type; it is fetched once per call and shared
        // by every dimension check in the loop.
        Map<String, String> dimConfig = TacBaseDataHelper.getDimConfig();
        // 遍历需要核算维度，判断维度成员是否一致
        for (Long asstactTypeId : accountingDimIds) {
            // The loop stops at the first mismatch, so fields for later dimensions are never
            // checked for presence on the record.
            if (!compareSingleDimension(asstactTypeId, asstactDims, bizRecord, dimConfig, asstId2BizFieldMap)) {
                // 单维度比较不一致，直接返回false
                return false;
            }
        }
        return true;
    }

    /**
     * 找出有效的核算维度ID集合。
     * <ol>
     * <li>accountingdim不为null，则获取其中在asstId2BizFieldMap中存在的ID</li>
     * <li>accountingdim为null，则直接返回空。</li>
     * </ol>
     *
     * @param accountInfo        TAC科目信息
     * @param asstId2BizFieldMap 辅助属性ID和业务字段进行的映射关系
     */
    private static List<Long> getValidAccountingDimIds(Map<String, Object> accountInfo, Map<Long, String> asstId2BizFieldMap) {
        // This assumes "accountingdim" holds a List<Long>. Filtering keeps the account's order, so
        // [10, 20, 30] with map keys {10, 30} gives [10, 30].
        @SuppressWarnings("unchecked")
        List<Long> accountingDimIds = (List<Long>) accountInfo.get("accountingdim");
        if (accountingDimIds == null) {
            return Collections.emptyList();
        }
        // 需要核算核算维度
        return accountingDimIds.stream().filter(asstId2BizFieldMap::containsKey).collect(Collectors.toList());
    }

    /**
     * @param asstactTypeId TAC科目维度ID
     * @param asstactDims   TAC的辅助核算维度
     * @param bizRecord     业务记录
     * @param dimConfig     自定义维度标注
     */
    public static boolean compareSingleDimension(Long asstactTypeId, Map<Long, Object> asstactDims, DynamicObject bizRecord,
                                                 Map<String, String> dimConfig, Map<Long, String> asstId2BizFieldMap) {
        String bizField = asstId2BizFieldMap.get(asstactTypeId);
        // A dimension mapped to a field the record lacks throws instead of returning false, which
        // stops the whole match.
        if (!bizRecord.containsProperty(bizField)) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”：业务记录上没有这个字段，请检查自定义维度配置。", "BizRecordGetAccountOp_1", "fi-tac", new Object[0]), bizField));
        }
        String fieldType = dimConfig.get(bizField);
        // A field with no type in dimConfig counts as a match, whatever the values are.
        if (CommonUtils.isEmpty(fieldType)) {
            // 没有标注的维度不做比较，直接返回 true
            return true;
        }
        // The value may be null when the line has no entry for this dimension; both comparators
        // treat null as a case of its own.
        Object asstactDimValue = asstactDims.get(asstactTypeId);
        // Only the exact type "text" uses string comparison; any other non-empty type is compared
        // as a referenced object by ID.
        if ("text".equals(fieldType)) {
            return compareTextDimension(bizRecord, bizField, asstactDimValue);
        } else {
            return compareObjectDimension(bizRecord, bizField, asstactDimValue);
        }
    }

    /**
     * 比较文本维度
     *
     * @param bizRecord      业务数据
     * @param bizField       业务字段
     * @param asstactDimValue TAC的辅助核算维度值
     */
    private static boolean compareTextDimension(DynamicObject bizRecord, String bizField, Object asstactDimValue) {
        String bizValue = bizRecord.getString(bizField);
        String asstactValue = (String) asstactDimValue;
        // Two values that CommonUtils.isEmpty counts as empty match each other; otherwise equality
        // is exact and case-sensitive, so "A" against "a" gives false.
        return CommonUtils.isEmpty(bizValue) && CommonUtils.isEmpty(asstactValue)
                || (bizValue != null && bizValue.equals(asstactValue));
    }

    /**
     * 比较对象类型的维度
     *
     * @param bizRecord      业务数据
     * @param bizField       业务字段
     * @param asstactDimValue TAC的辅助核算维度值（ID）
     */
    private static boolean compareObjectDimension(DynamicObject bizRecord, String bizField, Object asstactDimValue) {
        DynamicObject bizRecordFieldValue = bizRecord.getDynamicObject(bizField);
        if (bizRecordFieldValue == null || asstactDimValue == null) {
            // When either side is null, they match only if both are null.
            return bizRecordFieldValue == asstactDimValue;
        }
        long bizFieldId = bizRecordFieldValue.getLong("id");
        long bizFieldMasterId = bizRecordFieldValue.getLong("masterid");
        long asstValueId = (Long) asstactDimValue;
        // The line's ID may match either the object's own id or its masterid. For example, with id
        // 501, masterid 500 and a line value of 500, this gives true.
        return bizFieldId == asstValueId || bizFieldMasterId == asstValueId;
    }
}
