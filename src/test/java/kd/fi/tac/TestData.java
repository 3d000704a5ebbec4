package kd.fi.tac;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/**
 * The host's master data that the tests make: organisations, a period type with monthly periods, a
 * currency, a book type, an account table with accounts, general-ledger books (together: a {@link Ledger}),
 * customers, the app's parameters, and small helpers for results, lists and conditions the areas share.
 * Each test starts with {@link #reset()}, an empty host.
 */
public final class TestData {

    private TestData() {
    }

    public static void reset() {
        Driver.reset();
    }

    /** saves a new object of the entity with these field values (references by id) and returns its id */
    public static long save(String entity, Map<String, Object> values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(object::set);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object.getLong("id");
    }

    public static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static long org(String name) {
        return org(name, true);
    }

    /** an enabled organisation, an accounting one or not */
    public static long org(String name, boolean accounting) {
        return save("bos_org", Map.of("number", name, "name", name, "enable", "1", "fisaccounting", accounting));
    }

    public static long periodType() {
        return save("bd_period_type", Map.of("number", "PT01", "name", "Calendar months", "enable", "1"));
    }

    /** a further period type (only number and name) */
    public static long periodType(String number, String name) {
        return save("bd_period_type", Map.of("number", number, "name", name));
    }

    /** the monthly periods of a year, in order */
    public static List<Long> periods(long periodTypeId, int year) {
        List<Long> ids = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            LocalDate begin = LocalDate.of(year, month, 1);
            LocalDate end = begin.plusMonths(1).minusDays(1);
            ids.add(save("bd_period", Map.of("number", year + String.format("%02d", month),
                    "name", year + "-" + month, "periodyear", year, "periodnumber", month,
                    "isadjustperiod", false, "periodtype", periodTypeId,
                    "begindate", date(year, month, 1), "enddate", date(year, month, end.getDayOfMonth()))));
        }
        return ids;
    }

    public static long currency() {
        return save("bd_currency", Map.of("number", "CNY", "name", "Yuan", "amtprecision", 2, "sign", "¥",
                "enable", "1"));
    }

    /** the main book type (accounttype "1") */
    public static long bookType() {
        return save("bd_accountbookstype", Map.of("number", "BT01", "name", "Main book", "accounttype", "1",
                "enable", "1"));
    }

    /** a further book type of this accounttype */
    public static long bookType(String number, String name, String accountType) {
        return save("bd_accountbookstype", Map.of("number", number, "name", name, "accounttype", accountType,
                "enable", "1"));
    }

    public static long accountTable() {
        return accountTable("AT01", "Chart of accounts");
    }

    public static long accountTable(String number, String name) {
        return save("bd_accounttable", Map.of("number", number, "name", name, "enable", "1"));
    }

    /** an account of the table; dc "1" debit, "-1" credit */
    public static long account(long accountTableId, String number, String dc) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        account.set("number", number);
        account.set("name", "Account " + number);
        account.set("fullname", "Account " + number);
        account.set("dc", dc);
        account.set("accounttable", accountTableId);
        account.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] {account});
        account.set("masterid", account.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {account});
        return account.getLong("id");
    }

    /** the general ledger's book of an organisation */
    public static long ledgerBook(long orgId, long bookTypeId, long periodTypeId, long currencyId,
                                  long accountTableId, long startPeriodId) {
        return save("gl_accountbook", Map.of("org", orgId, "bookstype", bookTypeId, "periodtype", periodTypeId,
                "basecurrency", currencyId, "accounttable", accountTableId, "enable", "1",
                "startperiod", startPeriodId, "curperiod", startPeriodId, "isendinit", true));
    }

    public static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    public static long customer(String number, String name) {
        return save("bd_customer", Map.of("number", number, "name", name, "enable", "1"));
    }

    /** sets a custom parameter of the app (row 0 of tac_configinfo) */
    public static void customParameter(String name, String value) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(0L, "tac_configinfo");
        config.set("cusparam_tag", "[{\"parmname\":\"" + name + "\",\"parmvalue\":\"" + value + "\"}]");
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    /** the unverified amount of a business record */
    public static BigDecimal unverified(long recordId) {
        return BusinessDataServiceHelper.loadSingle(recordId, "tac_bizrecord").getBigDecimal("unverifyamt");
    }

    /** the messages of an operation's errors and validations */
    public static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** the result of an operation that must succeed (else an IllegalStateException with its messages) */
    public static OperationResult succeeded(OperationResult result) {
        if (result == null || !result.isSuccess()) {
            throw new IllegalStateException("operation failed: " + (result == null ? "cancelled" : result.getMessage()
                    + " " + result.getAllErrorOrValidateInfo()));
        }
        return result;
    }

    /** the messages of the operations a form or list refused, one text */
    public static String operationMessages(FormView view) {
        return String.join("\n", Driver.messages(view, "operation"));
    }

    /** the primary keys of rows */
    public static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** opens the list of an entity, selects these rows and clicks a toolbar item */
    public static ListView clickOnList(String entity, String item, Object... selected) {
        ListView list = Driver.openList(entity);
        Driver.select(list, selected);
        Driver.clickItem(list, item);
        return list;
    }

    /** a row of a filter: field, compare type, value */
    public static SimpleFilterRow filterRow(String field, String compareType, Object value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        row.setLogic("0");
        row.setValue(new ArrayList<>(List.of(new FilterValue(value))));
        return row;
    }

    /** a stored condition of these filter rows, as the condition form and the rule editor store it */
    public static String condition(List<SimpleFilterRow> rows) {
        FilterCondition filter = new FilterCondition();
        filter.setFilterRow(new ArrayList<>(rows));
        CRCondition condition = new CRCondition();
        condition.setFilterCondition(filter);
        return SerializationUtils.toJsonString(condition);
    }

    /**
     * A period type with the monthly periods of a year, a currency, the main book type and an account table:
     * what the ledger of every organisation rests on. The area fixtures extend it.
     */
    public static class Ledger {
        public final int year;
        public final long periodType;
        public final List<Long> periods;
        public final long currency;
        public final long bookType;
        public final long accountTable;

        public Ledger(int year) {
            this.year = year;
            periodType = periodType();
            periods = periods(periodType, year);
            currency = currency();
            bookType = bookType();
            accountTable = accountTable();
        }

        /** the period of a month (1-based) */
        public long period(int month) {
            return periods.get(month - 1);
        }

        /** an organisation with a general-ledger book started in the first period */
        public long orgWithLedgerBook(String name) {
            long org = org(name);
            ledgerBook(org, bookType, periodType, currency, accountTable, period(1));
            return org;
        }

        /** a current-account book of the organisation on this ledger, with further values */
        public long book(long org, Map<String, Object> values) {
            Map<String, Object> book = new HashMap<>(Map.of("org", org, "booktype", bookType,
                    "accounttable", accountTable, "periodtype", periodType, "basecurrency", currency));
            book.putAll(values);
            return save("tac_book", book);
        }

        /**
         * a current-account book of the organisation (no account table nor period type), started and current in
         * the first period
         */
        public long bookStartedInFirstPeriod(long org, boolean finish) {
            return save("tac_book", Map.of("org", org, "booktype", bookType, "basecurrency", currency,
                    "finish", finish, "startperiod", period(1), "curperiod", period(1)));
        }

        /** a new (unsaved) current-account setting of the organisation on the account table, applying to these orgs */
        public DynamicObject currentAccountSetting(String number, String name, long org, List<Long> applyOrgs) {
            DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("tac_account");
            setting.set("number", number);
            setting.set("name", name);
            setting.set("org", org);
            setting.set("accounttable", accountTable);
            for (long applyOrg : applyOrgs) {
                setting.getDynamicObjectCollection("orgentry").addNew().set("applyorg", applyOrg);
            }
            return setting;
        }

        /** the values of a current-account balance of the organisation's account in a month */
        public Map<String, Object> balance(long org, int month, boolean isPeriod, long account) {
            return new HashMap<>(Map.of("org", org, "booktype", bookType, "periodtype", periodType,
                    "period", period(month), "isperiod", isPeriod, "account", account));
        }

        /**
         * the values of an unverified business record from a bill (not opening, not split) booked on a day of
         * January, of amount in the currency at this rate (the base amounts: amount times rate)
         */
        public Map<String, Object> unverifiedRecord(long org, String billNo, long account, String dc, String amount,
                                                    String rate, int day) {
            BigDecimal value = new BigDecimal(amount);
            BigDecimal base = value.multiply(new BigDecimal(rate));
            Map<String, Object> values = new HashMap<>();
            values.put("billno", billNo);
            values.put("org", org);
            values.put("booktype", bookType);
            values.put("account", account);
            values.put("dc", dc);
            values.put("currency", currency);
            values.put("basecurrency", currency);
            values.put("quotation", "0");
            values.put("exchangerate", new BigDecimal(rate));
            values.put("amount", value);
            values.put("amountbase", base);
            values.put("unverifyamt", value);
            values.put("unverifyamtbase", base);
            values.put("bizdate", date(year, 1, day));
            values.put("bookdate", date(year, 1, day));
            values.put("srctype", "BILL");
            values.put("adjustclassify", " ");
            values.put("issplit", false);
            values.put("isperiod", false);
            return values;
        }
    }
}
