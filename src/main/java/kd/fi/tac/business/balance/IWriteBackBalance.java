/*
 * Interface for writing a field's values back to business records, with an adjust-entity flag.
 */
package kd.fi.tac.business.balance;

import java.util.List;
import java.util.Map;

public interface IWriteBackBalance {

    public void writeBack(String bizWriteBackField, List<Map<String, Object>> bizrecordWriteBackDatas, boolean isHadAdjustEntity);
}
