/*
 * Checks the custom-parameter form tac_configinfo against ParamInfoHelper. Name and value rows
 * entered and saved on the form must be what the helper returns and what a reopened form shows.
 * The second test first deletes the stored configuration row with fid 0 and expects saving to work
 * again. It also expects refresh to reload the saved values over unsaved edits.
 */
package kd.fi.tac.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.tac.TestData;
import kd.fi.tac.common.helper.ParamInfoHelper;
import kd.host.ui.Driver;
import kd.host.ui.FormView;

class ParamConfigTest {

    private static String stored(String column) {
        return DB.query(new DBRoute("fi"), "select " + column + " from t_tac_configinfo where fid = 0", null,
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void customParameterSavedOnTheFormIsReadByTheHelper() {
        TestData.reset();
        FormView view = Driver.openForm("tac_configinfo");
        // After a reset the entry grid starts empty, so the new rows get indexes 0 and 1.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        Driver.clickItem(view, "newentry");
        Driver.setValue(view, "parmname", "queryBatchIdCount", 0);
        Driver.setValue(view, "parmvalue", "500", 0);
        Driver.clickItem(view, "newentry");
        Driver.setValue(view, "parmname", "showProgress", 1);
        // The second row, showProgress, is deleted before saving, so the helper has no value for
        // it.
        Driver.clickItem(view, "deleteentry");
        Driver.clickItem(view, "save");
        assertEquals("500", ParamInfoHelper.getCustomParameter("queryBatchIdCount"));
        assertNull(ParamInfoHelper.getCustomParameter("showProgress"));

        FormView again = Driver.openForm("tac_configinfo");
        assertEquals("500", Driver.value(again, "parmvalue", 0));
    }

    @Test
    void missingRowIsInsertedAndRefreshDropsUnsavedEdits() {
        TestData.reset();
        DB.execute(new DBRoute("fi"), "delete from t_tac_configinfo where fid = 0", null);
        FormView view = Driver.openForm("tac_configinfo");
        Driver.clickItem(view, "newentry");
        Driver.setValue(view, "parmname", "showProgress", 0);
        Driver.setValue(view, "parmvalue", "true", 0);
        Driver.clickItem(view, "save");
        assertEquals("true", ParamInfoHelper.getCustomParameter("showProgress"));

        // The change to false is never saved, so refresh restores true, shows one success message
        // and keeps the single row.
        Driver.setValue(view, "parmvalue", "false", 0);
        Driver.clickItem(view, "refresh");
        assertEquals("true", Driver.value(view, "parmvalue", 0));
        assertEquals(1, Driver.messages(view, "success").size());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }
}
