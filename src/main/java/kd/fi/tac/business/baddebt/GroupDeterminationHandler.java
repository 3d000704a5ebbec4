/*
 * Decides whether one balance row falls under a single aging-group entry and, if it does, fills in
 * the output dimensions for that row. The constructor reads everything it needs from the entry
 * once: an optional account restriction, a filter compiled into a formula expression, the aging
 * sections as day ranges, and a section-to-rate map. setDimensionInfo only reads that state. It
 * checks the account first and then the filter, and it writes accrual type, section, group basis
 * and rate only when both checks pass.
 */
package kd.fi.tac.business.baddebt;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * <p>分组判定处理器，用于处理分组判定的逻辑，每个条目对应一个处理器对象
 */
public class GroupDeterminationHandler {

    /**
     * Zero means the entry is not tied to an account, so the account check in setDimensionInfo is
     * skipped.
     */
    private final long accountId;//会计科目
    /**
     * Stays null when the entry has no filter rows, and setDimensionInfo then returns false for
     * every row.
     */
    private Expr expr = null;//筛选条件
    private String groupbasis;//分组依据
    private Map<MutablePair<Integer, Integer>, String> agingSectionMap = new HashMap<>(8);//账龄分段信息
    private Map<String, BigDecimal> sectionToRateMap = new HashMap<>(8);//分段余额比例

    public GroupDeterminationHandler(DynamicObject entry) {
        this.accountId = entry.getLong("account_g.id");

        //解析分组判定条件
        String condition_tag = entry.getString("condition_tag");
        CRCondition formula = new CRCondition();
        if (!ObjectUtils.isEmpty(condition_tag)) {
            formula = (CRCondition) SerializationUtils.fromJsonString(condition_tag, CRCondition.class);
        }
        FilterCondition condition = formula.getFilterCondition();
        if (condition != null && !ObjectUtils.isEmpty(condition.getFilterRow())) {
            // 条件按余额表实体tac_balance构建
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("tac_balance");
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            String[] script = filterBuilder.buildFilterScript();
            BOSExpression formulaExpr = new BOSExpression(script[0]);
            expr = formulaExpr.getExpr();
        }

        //解析账龄分组
        DynamicObject accrualAging = entry.getDynamicObject("aginggroup_g");
        groupbasis = accrualAging.getString("groupbasis");
        DynamicObjectCollection accrualAgingEntrys = accrualAging.getDynamicObjectCollection("entry");
        for (DynamicObject accrualAgingEntry : accrualAgingEntrys) {
            int startDay = accrualAgingEntry.getInt("startday");
            boolean isDayMore = accrualAgingEntry.getBoolean("isdaymore");
            // An open-ended section uses Integer.MAX_VALUE as its end, so a row starting at 365
            // with isdaymore set becomes the pair (365, Integer.MAX_VALUE).
            int endDay = isDayMore ? Integer.MAX_VALUE : accrualAgingEntry.getInt("endday");
            // If two rows have the same start and end days, only the section from the later row is
            // kept.
            agingSectionMap.put(new MutablePair<>(startDay, endDay), accrualAgingEntry.getString("section"));
        }
        //解析分段余额比例
        String sectionToRateJson = entry.getString("accrualratejson");
        if (!ObjectUtils.isEmpty(sectionToRateJson)) {
            sectionToRateMap = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(sectionToRateJson, Map.class);
        }
    }


    /**
     * 设置维度信息
     *
     * @param balanceInfoMap 余额表信息
     * @param dimensionMap   输出结果集
     * @param days           账龄天数
     * @return 是否已分组（true-已分组，false-未分组）
     */
    public boolean setDimensionInfo(Map<String, Object> balanceInfoMap, Map<String, Object> dimensionMap, int days) {
        // The stored id is a primitive long, so the row's Long is unboxed and compared by value,
        // not by reference.
        if (this.accountId != 0L && (Long) balanceInfoMap.get("account") != this.accountId) {
            return false;
        }
        if (this.expr != null) {
            if (!(Boolean) FormulaEngine.execExcelFormula(this.expr, balanceInfoMap)) {
                return false;
            }
            // B marks an accrual decided by the group rules, while the individual handler writes
            // A.
            dimensionMap.put("accrualtype", "B");
            //获取账龄天数对应的账龄分段信息
            String section = BadDebtAccrueHelper.getAgingRange(this.agingSectionMap, days);
            dimensionMap.put("section", section);
            dimensionMap.put("groupbasis", this.groupbasis);
            //获取计提比例
            dimensionMap.put("accrualrate", this.sectionToRateMap.getOrDefault(section, BigDecimal.ZERO));
            return true;
        }
        // Without a filter the entry never matches, even when the account matches.
        return false;
    }
}
