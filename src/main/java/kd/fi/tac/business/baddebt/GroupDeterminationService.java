/*
 * Builds one group handler for each groupentry row, then classifies balance rows with them. For
 * each row it works out the aging in days, from the row's start date to the period end date, once.
 * It then passes that value to the handlers in entry order, and the first handler that matches
 * decides the row's dimensions.
 */
package kd.fi.tac.business.baddebt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.tac.common.utils.DateUtils;

/**
 * <p>分组判定服务</p>
 */
public class GroupDeterminationService {

    private List<GroupDeterminationHandler> matchHandlers = new ArrayList<>(8);
    private final Date endDate;
    /**
     * Holds the name of the balance field that carries the aging start date, not a date itself;
     * bizProcess uses it as the key into each row map.
     */
    private final String agingStartDateKey;

    public GroupDeterminationService(DynamicObject badDebtAccrue) {
        //准备
        this.endDate = badDebtAccrue.getDate("period.enddate");
        this.agingStartDateKey = badDebtAccrue.getString("agingstartdate");
        DynamicObjectCollection entrys = badDebtAccrue.getDynamicObjectCollection("groupentry");
        for (DynamicObject entry : entrys) {
            GroupDeterminationHandler handler = new GroupDeterminationHandler(entry);
            matchHandlers.add(handler);
        }
    }

    public boolean bizProcess(Map<String, Object> balanceInfoMap, Map<String, Object> dimensionMap) {
        boolean success = false;
        //获取账龄起算日期
        Date agingStartDate = (Date) balanceInfoMap.get(agingStartDateKey);
        //计算账龄天数，仅按天差忽略时分秒
        int days = DateUtils.getDiffDaysIgnoreTime(agingStartDate, this.endDate);
        for (GroupDeterminationHandler matchHandler : matchHandlers) {
            //设置维度信息
            success = matchHandler.setDimensionInfo(balanceInfoMap, dimensionMap, days);

            // Entry order acts as priority, because later handlers are never evaluated once one
            // matches. Handlers that fail write nothing to dimensionMap, since they return before
            // any put.
            if (success) {
                break;
            }
        }
        return success;
    }
}
