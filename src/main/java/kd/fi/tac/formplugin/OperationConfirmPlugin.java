/*
 * Runs a confirmation dialog whose text comes from the caller's custom parameters "title",
 * "errorMsg" and "isnexthide". When the form's data is created, the title label and the HTML body
 * are filled in. The message panel is hidden when there is no message, and the "nexthide" control
 * is shown or hidden on request. On confirm, the current "nexthide" value is sent back to the
 * caller in a one-entry map, and the dialog closes.
 */
package kd.fi.tac.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.tac.common.utils.CommonUtils;

    public class OperationConfirmPlugin extends AbstractFormPlugin {

        /**
         * Used three ways: as the control key for visibility, as the model field read on confirm,
         * and as the key of the returned map.
         */
        private static final String NEXTHIDE = "nexthide";

        @Override
        public void initialize() {
            this.addClickListeners(new String[] { "confirm" });
        }

        @Override
        public void afterCreateNewData(final EventObject e) {
            final FormShowParameter parameter = this.getView().getFormShowParameter();
            final Label label = (Label) this.getControl("ftitle");
            // The tab is prefixed for indentation; a missing title is concatenated as the text
            // "null".
            label.setText("\t" + parameter.getCustomParam("title"));
            final Html content = (Html) this.getControl("fcontent");
            content.setConent((String) parameter.getCustomParam("errorMsg"));
            // The content is set first either way; an empty message only hides the surrounding
            // panel.
            if (CommonUtils.isEmpty(parameter.getCustomParam("errorMsg"))) {
                this.getView().setVisible(false, new String[] { "flexpanelap_content" });
            }
            if (!CommonUtils.isEmpty(parameter.getCustomParam("isnexthide"))) {
                // The parameter must be a Boolean, true to show the control and false to hide it;
                // any other type fails the cast.
                this.getView().setVisible((Boolean) parameter.getCustomParam("isnexthide"), new String[]{NEXTHIDE});
            }

        }

        @Override
        public void click(final EventObject evt) {
            super.click(evt);
            final Control c = (Control) evt.getSource();
            // Lowercasing lets a key such as "Confirm" match; other controls are ignored.
            switch (c.getKey().toLowerCase()) {
                case "confirm": {
                    final Map<Object, Object> returnData = new HashMap<>(1);
                    returnData.put(NEXTHIDE, this.getModel().getValue(NEXTHIDE));
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                    break;
                }
            }
        }
    }
