package kd.fi.tac.setup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;

/** Data of the setup jobs: a ledger world (orgs with general-ledger books on one account table) and dimensions. */
final class SetupData extends TestData.Ledger {

    private SetupData() {
        super(2024);
    }

    /** a clean host with a period type, currency, main book type and account table */
    static SetupData create() {
        TestData.reset();
        return new SetupData();
    }

    /** an account of the table with check items of these assistant types */
    long account(String number, long... asstactTypes) {
        long id = TestData.account(accountTable, number, "1");
        if (asstactTypes.length > 0) {
            DynamicObject account = BusinessDataServiceHelper.loadSingle(id, "bd_accountview");
            for (long type : asstactTypes) {
                account.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem_id", type);
            }
            SaveServiceHelper.save(new DynamicObject[] {account});
        }
        return id;
    }

    /** an assistant (accounting) type whose values come from a basedata entity */
    static long asstactType(String number, String valueSource) {
        return TestData.save("bd_asstacttype", Map.of("number", number, "name", number, "valuetype", "1",
                "valuesource", valueSource));
    }

    /** a basedata dimension from an entity, optionally tied to an assistant type (0: none) */
    static long dimension(String name, String source, long asstactType) {
        Map<String, Object> values = new HashMap<>();
        values.put("number", name);
        values.put("name", name);
        values.put("dimensiontype", "basedata");
        values.put("dimensionsrc", source);
        values.put("balancefield", source.substring(3));
        if (asstactType != 0) {
            values.put("asstacttype", asstactType);
        }
        return TestData.save("tac_dimension", values);
    }
}
