/*
 * Assigns each balance row an aging section and accrual rate under the expected credit loss model.
 * The constructor turns the scheme's aging entries into day-range-to-section and section-to-rate
 * maps. For each row, bizProcess measures the days from the row's aging start date to the period
 * end date and writes the section and rate into the caller's dimension map.
 */
package kd.fi.tac.business.baddebt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.tac.common.helper.BadDebtAccrueHelper;
import kd.fi.tac.common.utils.DateUtils;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * @Description: 预期信用损失模型
 */
public class ExpectedLossService {

    private Map<MutablePair<Integer, Integer>, String> agingSectionMap;
    private Map<String, BigDecimal> sectionToRateMap;
    private Date endDate;
    private String agingStartDateKey;
    private String groupbasis;

    /**
     *基于单据数据
     */
    public ExpectedLossService(DynamicObject badDebtAccrue) {
        this.agingSectionMap = new HashMap<>(8);
        this.sectionToRateMap = new HashMap<>(8);

        this.endDate = badDebtAccrue.getDate("period.enddate");
        // This holds the name of the date field in each balance row from which aging is counted.
        this.agingStartDateKey = badDebtAccrue.getString("agingstartdate");
        this.groupbasis = badDebtAccrue.getString("aginggroup.groupbasis");

        // 取账龄明细数据
        DynamicObjectCollection entrys = badDebtAccrue.getDynamicObjectCollection("agingentry");
        for (DynamicObject entry : entrys) {
            sectionToRateMap.put(entry.getString("section"), entry.getBigDecimal("accrualrate_a"));
            int startDay = entry.getInt("startday");
            boolean isDayMore = entry.getBoolean("isdaymore");
            // An entry with isdaymore has no upper bound, so Integer.MAX_VALUE stands in for its
            // end day.
            int endDay = isDayMore ? Integer.MAX_VALUE : entry.getInt("endday"); //大于N天取Integer.MAX_VALUE
            agingSectionMap.put(new MutablePair<>(startDay, endDay), entry.getString("section"));
        }
    }

    public boolean bizProcess(Map<String, Object> balanceInfoMap, Map<String, Object> dimensionMap) {
        Date agingStartDate = (Date)balanceInfoMap.get(agingStartDateKey);
        int days = DateUtils.getDiffDaysIgnoreTime(agingStartDate, endDate);

        String section = BadDebtAccrueHelper.getAgingRange(agingSectionMap, days);
        dimensionMap.put("accrualtype", "C");
        dimensionMap.put("section", section);
        dimensionMap.put("groupbasis", groupbasis);
        // A section that has no configured rate gets a rate of zero.
        dimensionMap.put("accrualrate", sectionToRateMap.getOrDefault(section, BigDecimal.ZERO));
        // Every row is accepted, so the return value is always true.
        return true;
    }
}
