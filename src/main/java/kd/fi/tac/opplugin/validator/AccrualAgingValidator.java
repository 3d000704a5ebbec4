/*
 * Checks aging-group settings before they are saved: a record with no entry rows gets an error.
 * Otherwise the first row cannot use the "more than" flag when grouping is by year. Each row's end
 * day must exceed its start day unless it uses that flag. Each row must start the day after the
 * previous row ends.
 */
package kd.fi.tac.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 分组校验器
 */
public class AccrualAgingValidator extends AbstractValidator {
    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity:getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry");
            // A null or empty entry collection makes the row checks meaningless, so the record
            // gets one message and the rest is skipped.
            if (entrys == null || entrys.size() < 1) {
                addErrorMessage(dataEntity,ResManager.loadKDString("请维护账龄分组。",
                        "AccrualAgingValidator_0","fi-tac",
                        new Object[0]));
                continue;
            }
            DynamicObject fristRow = entrys.get(0);
            // Only the first row is checked here; the message ties a groupbasis value of "1" to
            // grouping by year.
            if (fristRow.getBoolean("isdaymore") && "1".equals(data.getString("groupbasis")) ) {
                addErrorMessage(dataEntity, ResManager.loadKDString("分组依据=年，第一行禁止打开年以上开关。",
                        "AccrualAgingValidator_1","fi-tac",
                        new Object[0]));
            }
            int lastRowEndday = 0;
            for(int i=0; i<entrys.size(); i++) {
                DynamicObject currentRow = entrys.get(i);
                int startday = currentRow.getInt("startday");
                int endday = currentRow.getInt("endday");
                // Rows with isdaymore set are open-ended, so their end day is not compared; e.g.
                // start 31, end 30 without the flag is reported.
                if (!currentRow.getBoolean("isdaymore") && endday <= startday) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("第%s行，截止天数应大于起始天数。",
                            "AccrualAgingValidator_2","fi-tac",
                            new Object[]{i + 1}));
                }
                // Rows must be contiguous: if the previous row ended at 30, this row must start at
                // 31, otherwise the error names this row (1-based index).
                if (i != 0 && lastRowEndday + 1 != startday) {
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "第%s行，本行设置的起始天数应与上一行截止天数衔接，请修改上一行的截止天数或截止年数。",
                            "AccrualAgingValidator_3","fi-tac",
                            new Object[]{i + 1}));
                }
                // Updated for every row, including flagged ones, so the next row is always
                // compared against the immediately preceding end day.
                lastRowEndday = endday;
            }
        }
    }
}
