/*
 * Limits the log list to the schemes chosen on the scheme list, which passes their primary keys as
 * a JSON array under the custom parameter schemePksJson.
 */
package kd.fi.tac.formplugin;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * <p>联核销日志查询
 */
public class VerifyLogList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 提取从方案列表传递过来的参数 - 方案id
        final String schemePkJson = (String) this.getView().getFormShowParameter().getCustomParam("schemePksJson");
        // 方案已选
        if (!ObjectUtils.isEmpty(schemePkJson)) {
            // Parses the JSON back into a list; for example "[101,102]" yields two keys and the
            // filter schemeid in (101,102).
            List<Object> schemePks = SerializationUtils.fromJsonString(schemePkJson, List.class);
            // An empty array adds no filter, so the list then shows every log the other filters
            // allow.
            if (schemePks.size() > 0) {
                // 根据方案过滤联核销日志
                e.getQFilters().add(new QFilter("schemeid", "in", schemePks));
            }
        }
    }
}
