// Stand-in for the host platform (kd.bos API): names the plug-in (and action id) whose closedCallBack runs when a shown form closes.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
