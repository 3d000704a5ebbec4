/*
 * Builds one individual handler per row of the entry collection. It then tries them in that order
 * for each balance row, and the first handler that matches writes the row's dimensions and ends
 * the search.
 */
package kd.fi.tac.business.baddebt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * <p>单项判定服务</p>
 */
public class IndividualDeterminationService {

    /**
     * List order follows entry order, and it decides which handler wins when several filters match
     * the same row.
     */
    private List<IndividualDeterminationHandler> handlers = new ArrayList<>(8);

    public IndividualDeterminationService(DynamicObject badDebtAccrue) {
        //准备
        DynamicObjectCollection entrys = badDebtAccrue.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            IndividualDeterminationHandler handler = new IndividualDeterminationHandler(entry);
            handlers.add(handler);
        }
    }

    /**
     * 处理维度
     *
     * @param balanceInfoMap 余额表信息
     * @param dimensionMap   输出结果集
     * @return 是否已分组（true-已分组，false-未分组）
     */
    public boolean bizProcess(Map<String, Object> balanceInfoMap, Map<String, Object> dimensionMap) {
        boolean result = false;
        for (IndividualDeterminationHandler handler : handlers) {
            //设置维度信息
            result = handler.setDimensionInfo(balanceInfoMap, dimensionMap);
            // The loop stops at the first match; if no handler matches, false is returned and
            // dimensionMap is untouched.
            if (result) {
                break;
            }
        }
        return result;
    }
}
