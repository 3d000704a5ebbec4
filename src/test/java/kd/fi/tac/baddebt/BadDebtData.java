package kd.fi.tac.baddebt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;

/**
 * Organisations ("Org A" unless named) each with a current-account book (started January 2026,
 * bad-debt accrual from the start period on, through the start-period operation), a receivable account flagged for accrual with the customer as accrual
 * dimension, a default aging group (0-30 days, 31 days and more), the opening accrual scheme the
 * start-period operation creates, and helpers for balances and schemes.
 */
final class BadDebtData extends TestData.Ledger {
    final long account = TestData.account(accountTable, "1122", "1");
    final List<Long> orgs = new ArrayList<>();
    final long org;
    final long customerA = TestData.customer("C1", "Cust A");
    final long customerB = TestData.customer("C2", "Cust B");
    final long dimension = TestData.save("tac_dimension", Map.of("number", "D1", "name", "Customer", "enable", "1",
            "dimensiontype", "basedata", "balancefield", "customer"));
    final long setting;
    final long aging;
    final List<Long> books = new ArrayList<>();
    private int records;

    private BadDebtData(String... orgNames) {
        super(2026);
        for (String name : orgNames.length == 0 ? new String[] {"Org A"} : orgNames) {
            orgs.add(TestData.org(name));
        }
        org = orgs.get(0);
        DynamicObject tacAccount = currentAccountSetting("AC01", "Receivables", org, orgs);
        tacAccount.set("enable", "1");
        addAccrualAccount(tacAccount, account);
        setting = tacAccount.getLong("id");

        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("tac_accrualaging");
        group.set("number", "AG01");
        group.set("name", "Aging");
        group.set("isdefault", true);
        group.set("grouptype", "0");
        group.set("groupbasis", "0");
        group.set("createorg", org);
        group.set("useorg", org);
        group.set("enable", "1");
        DynamicObjectCollection sections = group.getDynamicObjectCollection("entry");
        DynamicObject first = sections.addNew();
        first.set("section", "0-30");
        first.set("startday", 0);
        first.set("endday", 30);
        DynamicObject second = sections.addNew();
        second.set("section", "31+");
        second.set("startday", 31);
        second.set("isdaymore", true);
        SaveServiceHelper.save(new DynamicObject[] {group});
        aging = group.getLong("id");

        for (long each : orgs) {
            long book = book(each, Map.of("curperiod", period(1)));
            books.add(book);
            Map<String, Object> startPeriods = new HashMap<>();
            startPeriods.put("startperiod", period(1));
            startPeriods.put("accstartperiod", period(1));
            OperateOption option = OperateOption.create();
            option.setVariableValue("startperiod", JSON.toJSONString(startPeriods));
            TestData.succeeded(OperationServiceHelper.executeOperate("startperiod", "tac_book", new Object[] {book},
                    option));
        }
    }

    /** adds the account to the setting, flagged for accrual with the customer as accrual dimension, and saves it */
    private void addAccrualAccount(DynamicObject tacAccount, long accountId) {
        DynamicObject entry = tacAccount.getDynamicObjectCollection("entry").addNew();
        entry.set("account", accountId);
        entry.set("ispartdebtacc", true);
        entry.getDynamicObjectCollection("accrualdim").addNew().set("fbasedataid", dimension);
        SaveServiceHelper.save(new DynamicObject[] {tacAccount});
    }

    /** a further receivable account of the setting, like the first one */
    long accrualAccount(String number) {
        long added = TestData.account(accountTable, number, "1");
        addAccrualAccount(load("tac_account", setting), added);
        return added;
    }

    /** a clean host with this data for organisations of these names ("Org A" when none) */
    static BadDebtData create(String... orgNames) {
        TestData.reset();
        return new BadDebtData(orgNames);
    }

    /** the first organisation's opening scheme of January, with an aging rate per section (no extra settings) */
    long configuredOpeningScheme(String rateNear, String rateFar) {
        long scheme = scheme(1, true);
        configure(scheme, rateNear, rateFar, null);
        return scheme;
    }

    /** the first organisation's scheme of the period (opening or not), or 0 */
    long scheme(int month, boolean isPeriod) {
        return scheme(org, month, isPeriod);
    }

    long scheme(long orgId, int month, boolean isPeriod) {
        DynamicObject row = QueryServiceHelper.queryOne("tac_baddebtaccrue", "id", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("period", "=", period(month)),
                new QFilter("isperiod", "=", isPeriod)});
        return row == null ? 0L : row.getLong("id");
    }

    DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** gives the scheme an aging group with a rate per section (expected loss), and optional extra settings */
    void configure(long schemeId, String rateNear, String rateFar, Map<String, Object> values) {
        DynamicObject scheme = load("tac_baddebtaccrue", schemeId);
        scheme.set("aginggroup", aging);
        scheme.set("agingstartdate", "bizdate");
        DynamicObjectCollection accounts = scheme.getDynamicObjectCollection("account");
        accounts.clear();
        accounts.addNew().set("fbasedataid", account);
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("agingentry");
        rows.clear();
        addSection(rows, "0-30", 0, 30, false, rateNear);
        addSection(rows, "31+", 31, 0, true, rateFar);
        if (values != null) {
            values.forEach(scheme::set);
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    private static void addSection(DynamicObjectCollection rows, String section, int start, int end, boolean more,
                                   String rate) {
        DynamicObject row = rows.addNew();
        row.set("section", section);
        row.set("startday", start);
        row.set("endday", end);
        row.set("isdaymore", more);
        row.set("accrualrate_a", new BigDecimal(rate));
    }

    /** a receivable balance of the account for a customer in a period */
    long balance(int month, boolean isPeriod, long customer, String amount, Date bizDate) {
        return balance(account, month, isPeriod, customer, amount, bizDate);
    }

    long balance(long accountId, int month, boolean isPeriod, long customer, String amount, Date bizDate) {
        Map<String, Object> values = balance(org, month, isPeriod, accountId);
        values.put("rclaccount", accountId);
        values.put("currency", currency);
        values.put("rclcurrency", currency);
        values.put("basecurrency", currency);
        values.put("accbasecur", currency);
        values.put("customer", customer);
        values.put("bizdate", bizDate);
        values.put("bookdate", bizDate);
        values.put("srcbillno", "AR-" + amount);
        values.put("bizrecordid", (long) ++records);
        values.put("adjrate", BigDecimal.ONE);
        values.put("verifybalance", new BigDecimal(amount));
        values.put("verifybalbase", new BigDecimal(amount));
        values.put("neb", new BigDecimal(amount));
        values.put("nebbase", new BigDecimal(amount));
        return TestData.save("tac_balance", values);
    }

    /** accrues a scheme through the accrual operation (its checks, then the batch run) */
    void accrue(long schemeId) {
        TestData.succeeded(OperationServiceHelper.executeOperate("accrual", "tac_baddebtaccrue",
                new Object[] {schemeId}, OperateOption.create()));
    }

    /** runs an operation of the provision bill (submit, audit, unaudit) */
    static void billOp(String operation, long billId) {
        TestData.succeeded(OperationServiceHelper.executeOperate(operation, "tac_badprebill", new Object[] {billId},
                OperateOption.create()));
    }

    /** the ids of the provision bills of a scheme */
    static List<Object> billIds(long schemeId) {
        return QueryServiceHelper.queryPrimaryKeys("tac_badprebill",
                new QFilter[] {new QFilter("srcschemeid", "=", schemeId)}, "", -1);
    }

    /** a stored condition (as the condition form returns it): one row "field compare value" */
    static String condition(String field, String compareType, Object value) {
        return TestData.condition(List.of(TestData.filterRow(field, compareType, value)));
    }
}
