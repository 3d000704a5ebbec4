// Stand-in for the host platform: assigning basedata to organisations. The entity's metadata names its
// control plug-ins under "baseDataCtrlPlugins" (class names of kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin);
// assign runs each plug-in's assignment check in order and answers the refusals they report
// (data id -> organisation id -> reason; empty when every assignment is allowed).
package kd.host.apps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.host.meta.Metadata;

public final class BaseDataAssign {
    private BaseDataAssign() {
    }

    public static Map<Long, Map<Long, String>> assign(String entity, List<Long> dataIds, List<Long> orgIds) {
        Map<Long, Map<Long, String>> refused = new LinkedHashMap<>();
        Object plugins = Metadata.get(entity).extra.get("baseDataCtrlPlugins");
        if (!(plugins instanceof List)) {
            return refused;
        }
        for (Object className : (List<?>) plugins) {
            IBaseDataCtrlPlugin plugin = create(String.valueOf(className));
            Map<Long, Map<Long, String>> result = plugin.assignCheckWithDetail(dataIds, orgIds);
            if (result != null) {
                for (Map.Entry<Long, Map<Long, String>> entry : result.entrySet()) {
                    refused.computeIfAbsent(entry.getKey(), k -> new LinkedHashMap<>()).putAll(entry.getValue());
                }
            }
        }
        return refused;
    }

    private static IBaseDataCtrlPlugin create(String className) {
        try {
            return (IBaseDataCtrlPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the basedata control plug-in " + className, e);
        }
    }
}
