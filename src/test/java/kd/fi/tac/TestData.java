package kd.fi.tac;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.host.ui.Driver;

/**
 * The host's master data that the tests make: organisations, a period type with monthly periods, a
 * currency, a book type, an account table with accounts, and general-ledger books. Each test starts
 * with {@link #reset()}, an empty host.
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
        return save("bos_org", Map.of("number", name, "name", name, "enable", "1", "fisaccounting", true));
    }

    public static long periodType() {
        return save("bd_period_type", Map.of("number", "PT01", "name", "Calendar months", "enable", "1"));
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

    public static long accountTable() {
        return save("bd_accounttable", Map.of("number", "AT01", "name", "Chart of accounts", "enable", "1"));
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
}
