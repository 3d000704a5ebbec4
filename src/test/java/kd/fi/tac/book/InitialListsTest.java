package kd.fi.tac.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilters;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 6: the book list opens the opening records and balances of the selected books */
class InitialListsTest {

    private static List<String> ids(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.toList());
    }

    @Test
    void balanceOpensOpeningBalancesWithFiltersPreset() {
        TestData.reset();
        BookData d = new BookData("O1", "O2");
        for (int i = 0; i < 2; i++) {
            d.setBook(i, Map.of("startperiod", d.period(1)));
        }
        long opening = d.balance(0, 1, true, "100");
        d.balance(0, 1, false, "50");
        ListView books = Driver.openList("tac_book");
        Driver.select(books, d.books.toArray());
        Driver.clickItem(books, "balance");

        ListView balances = (ListView) Driver.lastOpened("tac_balance");
        ControlFilters filters = balances.getControlFilters();
        assertEquals(ids(d.orgs), filters.getFilter("org.id"));
        assertEquals(List.of(String.valueOf(d.bookType)), filters.getFilter("booktype.id"));
        assertEquals(List.of(String.valueOf(d.periodType)), filters.getFilter("periodtype.id"));
        assertEquals(List.of(String.valueOf(d.period(1))), filters.getFilter("period.id"));
        assertEquals(List.of(opening), Driver.rows(balances).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
    }

    @Test
    void bizRecordOpensOpeningRecordsOfTheOrgs() {
        TestData.reset();
        BookData d = new BookData("O1");
        d.setBook(0, Map.of("startperiod", d.period(1)));
        long opening = d.openingRecord(0);
        TestData.save("tac_bizrecord", Map.of("org", d.orgs.get(0), "booktype", d.bookType, "isperiod", false));
        ListView books = Driver.openList("tac_book");
        Driver.select(books, d.books.get(0));
        Driver.clickItem(books, "bizrecord");

        ListView records = (ListView) Driver.lastOpened("tac_bizrecord");
        assertEquals(ids(d.orgs), records.getControlFilters().getFilter("org.id"));
        assertEquals(List.of(opening), Driver.rows(records).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
    }

    @Test
    void booksWithoutStartPeriodOrDifferentStartPeriodsAreRefused() {
        TestData.reset();
        BookData d = new BookData("O1", "O2");
        ListView books = Driver.openList("tac_book");
        Driver.select(books, d.books.get(0));
        Driver.clickItem(books, "bizrecord");
        assertNull(Driver.lastOpened("tac_bizrecord"));
        assertTrue(Driver.messages(books, "tip").get(0).contains("启用期间不为空"));

        d.setBook(0, Map.of("startperiod", d.period(1)));
        d.setBook(1, Map.of("startperiod", d.period(2)));
        Driver.select(books, d.books.toArray());
        Driver.clickItem(books, "bizrecord");
        assertEquals(1, Driver.allOpened().stream().filter(v -> v instanceof ListView
                && "tac_bizrecord".equals(v.getFormId())).count());
        Driver.clickItem(books, "balance");
        assertNull(Driver.lastOpened("tac_balance"));
        assertTrue(Driver.messages(books, "tip").get(1).contains("账簿类型、期间类型、启用期间一致"));

        d.finished(0, 1);
        Driver.clickItem(books, "balance");
        assertTrue(Driver.messages(books, "tip").get(2).contains("未启用"));
    }

    @Test
    void accountPickerOfListFiltersIsLimitedToTheBooksAccountTable() {
        TestData.reset();
        BookData d = new BookData("O1");
        long otherTable = TestData.save("bd_accounttable", Map.of("number", "AT02", "name", "Other", "enable", "1"));
        TestData.account(otherTable, "2202", "-1");
        for (String entity : List.of("tac_balance", "tac_baddebtaccrue")) {
            ListView list = Driver.openList(entity);
            Driver.setListFilterCompare(list, "org.name", "110", "O1");
            Driver.setListFilterCompare(list, "booktype.name", "110", "Main book");
            FormView picker = Driver.openFilterF7(list, "account.name");

            assertEquals(List.of(d.account), Driver.rows((ListView) picker).stream().map(DynamicObject::getPkValue)
                    .collect(Collectors.toList()), entity + Driver.allMessages());
        }
    }
}
