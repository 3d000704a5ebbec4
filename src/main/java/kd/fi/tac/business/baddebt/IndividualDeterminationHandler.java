/*
 * Decides whether one balance row is covered by a single individual-accrual entry. The constructor
 * stores the entry's account, its chosen accounting-dimension values, its fixed accrual rate and
 * reason, and compiles its filter condition into an expression against the tac_balance fields.
 * setDimensionInfo checks the account and the dimension values first, then evaluates that expression
 * on a row map and, on a match, writes accrual type A with the stored rate and reason. Unlike the
 * group handler, it has no aging sections, so the rate does not depend on how old the balance is.
 */
package kd.fi.tac.business.baddebt;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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

/**
 * <p>单项判定处理器，用于处理单项判定的逻辑，每个条目对应一个处理器对象
 */
public class IndividualDeterminationHandler {

    /**
     * The zero default is always overwritten in the constructor by the entry's own rate.
     */
    private BigDecimal accrualRate = BigDecimal.ZERO;//计提比例
    private final String individualReason;//单项原因
    /**
     * Dimension type (the entity the setting form lists its values from) -> tac_balance field.
     */
    private static final Map<String, String> asstactDimensionBalanceMapping = new HashMap<>(3);
    /**
     * Zero means the entry is not tied to an account, so the account check is skipped.
     */
    private final long accountId;//会计科目
    /**
     * Stays null when no dimension values were chosen, and the dimension check is then skipped.
     */
    private String asstactField = null;//核算维度对应的余额字段
    private final Set<String> asstactValues = new HashSet<>(8);//核算维度值ID
    private Expr expr = null;//筛选条件

    static {
        asstactDimensionBalanceMapping.put("bd_customer", "customer");
        asstactDimensionBalanceMapping.put("bd_supplier", "supplier");
        asstactDimensionBalanceMapping.put("bos_user", "user");
    }

    public IndividualDeterminationHandler(DynamicObject entry) {
        this.accountId = entry.getLong("account_e.id");
        String asstacttype = entry.getString("asstacttype");
        String asstactvalue = entry.getString("asstactvalue_tag");
        BigDecimal accrualRate = entry.getBigDecimal("accrualrate");
        String individualReason = entry.getString("individualreason");
        this.accrualRate = accrualRate;
        this.individualReason = individualReason;
        if (!ObjectUtils.isEmpty(asstactvalue)) {
            this.asstactField = asstactDimensionBalanceMapping.get(asstacttype);
            for (Object value : (List<Object>) SerializationUtils.fromJsonString(asstactvalue, List.class)) {
                this.asstactValues.add(value.toString());
            }
        }

        String condition_tag = entry.getString("condition_e_tag");
        CRCondition formula = new CRCondition();
        if (!ObjectUtils.isEmpty(condition_tag)) {
            formula = (CRCondition) SerializationUtils.fromJsonString(condition_tag, CRCondition.class);
        }
        FilterCondition condition = formula.getFilterCondition();
        // The filter is built only when the condition has at least one filter row; otherwise expr
        // stays null and the entry can never match.
        if (condition != null && !ObjectUtils.isEmpty(condition.getFilterRow())) {
            // 条件按余额表实体tac_balance构建
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("tac_balance");
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            String[] script = filterBuilder.buildFilterScript();
            BOSExpression formulaExpr = new BOSExpression(script[0]);
            expr = formulaExpr.getExpr();
        }
    }

    /**
     * 设置维度
     *
     * @param balanceInfoMap 余额表信息
     * @param dimensionMap   输出结果集
     * @return 是否已分组（true-已分组，false-未分组）
     */
    public boolean setDimensionInfo(Map<String, Object> balanceInfoMap, Map<String, Object> dimensionMap) {
        if (this.accountId != 0L && (Long) balanceInfoMap.get("account") != this.accountId) {
            return false;
        }
        if (this.asstactField != null && !this.asstactValues.contains(String.valueOf(balanceInfoMap.get(this.asstactField)))) {
            return false;
        }
        // A null expression means no condition was configured, so the row is reported as not
        // matched.
        if (this.expr != null) {
            if (!(Boolean) FormulaEngine.execExcelFormula(this.expr, balanceInfoMap)) {
                return false;
            }
            // A marks an individual accrual, and B comes from the group handler.
            dimensionMap.put("accrualtype", "A");
            // The same rate applies to every matching row, whatever its aging.
            dimensionMap.put("accrualrate", this.accrualRate);
            dimensionMap.put("individualreason", this.individualReason);
            return true;
        }
        return false;

    }
}
