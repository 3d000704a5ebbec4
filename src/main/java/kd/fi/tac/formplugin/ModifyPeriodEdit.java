/*
 * Lets a user pick a period in a popup and hands the chosen record back to the form that opened
 * it. The opener must pass "periodTypeId" as a custom parameter. When the period lookup opens, the
 * list is limited to periods of that type. Pressing OK returns the selected period and closes the
 * popup.
 */
package kd.fi.tac.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ModifyPeriodEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok is acted on in click; any other registered button key passes through that
        // method with no effect.
        this.addClickListeners("btn_ok","btn_close");

        BasedataEdit period = this.getControl("period");
        // Routes the period field's lookup through beforeF7Select so the filter is added before
        // the list appears.
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if (btn.getKey().equalsIgnoreCase("btn_ok")) {
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            // The parent gets the model's current period value as it stands, before the view is
            // closed.
            getView().returnDataToParent(period);
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        if ("period".equals(key)) {
            FormShowParameter formShowParameter =getView().getFormShowParameter();
            String periodTypeId = (String) formShowParameter.getCustomParam("periodTypeId");
            // periodTypeId must be a numeric string, for example "1001" becomes 1001L; a missing
            // or non-numeric value makes Long.valueOf throw NumberFormatException and the lookup
            // does not open with a filter.
            QFilter filter = new QFilter("periodtype", "=", Long.valueOf(periodTypeId));
            listFilterParameter.setFilter(filter);
        }
    }
}
