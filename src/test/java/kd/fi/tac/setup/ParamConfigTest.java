package kd.fi.tac.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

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
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        Driver.invoke(view, "newentry");
        Driver.setValue(view, "parmname", "queryBatchIdCount", 0);
        Driver.setValue(view, "parmvalue", "500", 0);
        Driver.clickItem(view, "save");
        System.out.println("DBG " + stored("fappparam_tag") + " / " + stored("fcusparam_tag"));
        assertEquals("500", ParamInfoHelper.getCustomParameter("queryBatchIdCount"));
        assertNull(ParamInfoHelper.getCustomParameter("showProgress"));

        FormView again = Driver.openForm("tac_configinfo");
        assertEquals("500", Driver.value(again, "parmvalue", 0));
    }
}
