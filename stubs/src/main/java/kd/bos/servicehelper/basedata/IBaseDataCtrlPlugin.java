// Stand-in for the host platform (kd.bos API): a plug-in that basedata control (assigning basedata to
// organisations) calls; kd.host.apps.BaseDataAssign runs it for the entity's metadata.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {
    /** an extra filter on the organisations offered for assignment (null: none) */
    QFilter getExtendOrgQFilter();

    /** whether the data is a duplicate in the organisations (null: no decision) */
    Boolean chectDuplicate(String entityNumber, Long dataId, List<Long> orgIds);

    /** per data id, per organisation id, why that assignment is refused (empty: all allowed) */
    Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds);
}
