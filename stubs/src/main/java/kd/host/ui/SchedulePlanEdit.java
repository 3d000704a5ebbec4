// Stand-in for the host platform: the scheduler's own plan form (sch_schedule). Opened by an application
// with the task's custom parameters (schedulename, taskname, tasknumber, taskclassname, paramjsonstr,
// executor, taskappnumber, taskdefineid), it creates the plan's job (sch_job) and the plan when the user
// confirms with "btnok", describes the plan in "txtdesc", and returns the saved plan to its parent. Opened
// on a stored plan, it saves the plan's changes and returns it.
package kd.host.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SchedulePlanEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object name = getView().getFormShowParameter().getCustomParam("schedulename");
        if (name != null) {
            getModel().setValue("name", name);
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject plan = getModel().getDataEntity();
        String cron = plan.getString("cronexpression");
        if (cron == null || cron.trim().isEmpty()) {
            getView().showTipNotification("Set the execution cycle of the plan.");
            return;
        }
        if (plan.get("starttime") == null) {
            plan.set("starttime", new Date());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        plan.set("txtdesc", "Cycle " + cron.trim() + ", from " + format.format(plan.getDate("starttime"))
                + (plan.get("endtime") == null ? "" : " to " + format.format(plan.getDate("endtime"))));
        if (plan.getDynamicObject("job") == null) {
            plan.set("job", newJob(getView().getFormShowParameter()));
        }
        SaveServiceHelper.save(new DynamicObject[] {plan});
        getView().returnDataToParent(plan);
        getView().close();
    }

    /** the plan's job, made from the task parameters the opening application passed */
    private static DynamicObject newJob(FormShowParameter parameter) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        job.set("number", parameter.getCustomParam("tasknumber"));
        job.set("name", parameter.getCustomParam("taskname"));
        job.set("taskclassname", parameter.getCustomParam("taskclassname"));
        job.set("appid", parameter.getCustomParam("taskappnumber"));
        job.set("params", parameter.getCustomParam("paramjsonstr"));
        job.set("runbyuser", parameter.getCustomParam("executor"));
        job.set("taskdefine", parameter.getCustomParam("taskdefineid"));
        SaveServiceHelper.save(new DynamicObject[] {job});
        return job;
    }
}
