// Stand-in for the host platform: the README's start command. It boots the host, makes an organisation
// with its periods and ledger book, then does what a user does through the project's own plug-ins:
// saves a current-account setting on form tac_account (books are created), selects the book on list
// tac_book, sets its start periods on form tac_startperiod and confirms. It prints what changed.
package kd.host.ui;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        Driver.boot();
        long org = save("bos_org", Map.of("number", "ORG1", "name", "Example org", "enable", "1",
                "fisaccounting", true));
        long periodType = save("bd_period_type", Map.of("number", "PT", "name", "Months", "enable", "1"));
        long january = 0;
        long march = 0;
        for (int month = 1; month <= 12; month++) {
            LocalDate begin = LocalDate.of(2026, month, 1);
            long period = save("bd_period", Map.of("number", "2026" + String.format("%02d", month),
                    "name", "2026-" + month, "periodyear", 2026, "periodnumber", month, "isadjustperiod", false,
                    "periodtype", periodType, "begindate", date(begin),
                    "enddate", date(begin.plusMonths(1).minusDays(1))));
            january = month == 1 ? period : january;
            march = month == 3 ? period : march;
        }
        long currency = save("bd_currency", Map.of("number", "CNY", "name", "Yuan", "amtprecision", 2,
                "enable", "1"));
        long bookType = save("bd_accountbookstype", Map.of("number", "BT", "name", "Main book",
                "accounttype", "1", "enable", "1"));
        long accountTable = save("bd_accounttable", Map.of("number", "AT", "name", "Accounts", "enable", "1"));
        long account = save("bd_accountview", Map.of("number", "1122", "name", "Receivables",
                "fullname", "Receivables", "dc", "1", "accounttable", accountTable, "enable", "1"));
        save("gl_accountbook", Map.of("org", org, "bookstype", bookType, "periodtype", periodType,
                "basecurrency", currency, "accounttable", accountTable, "enable", "1", "startperiod", january,
                "curperiod", january, "isendinit", true));

        FormView setting = Driver.openForm("tac_account");
        Driver.setValue(setting, "number", "CA01");
        Driver.setValue(setting, "name", "Receivables");
        Driver.setValue(setting, "org", org);
        Driver.setValue(setting, "accounttable", accountTable);
        Driver.clickItem(setting, "newentry");
        Driver.setValue(setting, "account", account, 0);
        Driver.setValue(setting, "tacfunds", "1", 0);
        Driver.clickItem(setting, "neworgentry");
        Driver.setValue(setting, "applyorg", org, 0);
        Driver.clickItem(setting, "save");
        print("tac_account save", Driver.messages(setting).toString());
        DynamicObject book = QueryServiceHelper.queryOne("tac_book", "id,org.name,booktype.name", null);
        print("tac_book created", book == null ? "none" : book.getString("org.name") + " / "
                + book.getString("booktype.name"));
        if (book == null) {
            return;
        }

        ListView books = Driver.openList("tac_book");
        Driver.select(books, book.getLong("id"));
        Driver.clickItem(books, "startperiodsetting");
        FormView startPeriod = Driver.lastOpened("tac_startperiod");
        Driver.setValue(startPeriod, "startperiod", january, 0);
        Driver.setValue(startPeriod, "startperiod", march, 1);
        Driver.click(startPeriod, "confirm");
        print("tac_startperiod confirm", Driver.messages(startPeriod) + " " + Driver.messages(books));
        DynamicObject saved = QueryServiceHelper.queryOne("tac_book",
                "startperiod.name,accstartperiod.name,curperiod.name", null);
        print("tac_book start period", saved.getString("startperiod.name"));
        print("tac_book accrual start period", saved.getString("accstartperiod.name"));
        for (DynamicObject accrual : QueryServiceHelper.query("tac_baddebtaccrue",
                "org.name,period.name,isperiod,execstatus", null)) {
            print("tac_baddebtaccrue opening scheme", accrual.getString("org.name") + ", period "
                    + accrual.getString("period.name") + ", opening " + accrual.getBoolean("isperiod")
                    + ", executed " + accrual.getString("execstatus"));
        }
    }

    private static long save(String entity, Map<String, Object> values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(object::set);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object.getLong("id");
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void print(String what, String value) {
        System.out.println(what + ": " + value);
    }
}
