/*
 * Tests the tac_book list buttons that open the opening-record list and the opening-balance list
 * for the selected books. The opened list must have control filters preset from the books:
 * organisations, book type, period type and start period. It must show only the opening rows.
 * Selections without a start period, with differing start periods, or with unstarted books are
 * refused with tips. The account picker of the list filters may show only accounts of the book's
 * account table.
 */
package kd.fi.tac.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.ControlFilters;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;
import kd.host.ui.FormView;
import kd.host.ui.ListView;

/** job 6: the book list opens the opening records and balances of the selected books */
class InitialListsTest {

    /**
     * Control filters hold ids as strings, so the long ids are turned into strings before they are
     * compared with equals.
     */
    private static List<String> ids(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.toList());
    }

    @Test
    void balanceOpensOpeningBalancesWithFiltersPreset() {
        // Both books start in January so that the selection agrees. Only O1 gets balances.
        BookData d = BookData.create("O1", "O2");
        for (int i = 0; i < 2; i++) {
            d.startedInJanuary(i);
        }
        long opening = d.balance(0, 1, true, "100");
        d.balance(0, 1, false, "50");
        TestData.clickOnList("tac_book", "balance", d.books.toArray());

        // Driver.lastOpened finds the list that the balance button opened.
        ListView balances = (ListView) Driver.lastOpened("tac_balance");
        ControlFilters filters = balances.getControlFilters();
        assertEquals(ids(d.orgs), filters.getFilter("org.id"));
        assertEquals(List.of(String.valueOf(d.bookType)), filters.getFilter("booktype.id"));
        assertEquals(List.of(String.valueOf(d.periodType)), filters.getFilter("periodtype.id"));
        assertEquals(List.of(String.valueOf(d.period(1))), filters.getFilter("period.id"));
        // The current balance is made in the same period, but it must not be listed. Only the
        // opening one is.
        assertEquals(List.of(opening), TestData.pks(Driver.rows(balances)));
    }

    @Test
    void bizRecordOpensOpeningRecordsOfTheOrgs() {
        BookData d = BookData.create("O1");
        d.startedInJanuary(0);
        long opening = d.openingRecord(0);
        // A second record of the org is saved with isperiod false, and it must stay out of the
        // opened list.
        TestData.save("tac_bizrecord", Map.of("org", d.orgs.get(0), "booktype", d.bookType, "isperiod", false));
        TestData.clickOnList("tac_book", "bizrecord", d.books.get(0));

        ListView records = (ListView) Driver.lastOpened("tac_bizrecord");
        assertEquals(ids(d.orgs), records.getControlFilters().getFilter("org.id"));
        assertEquals(List.of(opening), TestData.pks(Driver.rows(records)));
    }

    @Test
    void booksWithoutStartPeriodOrDifferentStartPeriodsAreRefused() {
        BookData d = BookData.create("O1", "O2");
        // O1's book has no start period yet, so no record list opens and a tip is shown instead.
        ListView books = TestData.clickOnList("tac_book", "bizrecord", d.books.get(0));
        assertNull(Driver.lastOpened("tac_bizrecord"));
        assertTrue(Driver.messages(books, "tip").get(0).contains("启用期间不为空"));

        d.startedInJanuary(0);
        d.setBook(1, Map.of("startperiod", d.period(2)));
        Driver.select(books, d.books.toArray());
        Driver.clickItem(books, "bizrecord");
        // Differing start periods do not stop the record button, so exactly one record list has
        // been opened over the whole test.
        assertEquals(1, Driver.allOpened().stream().filter(v -> v instanceof ListView
                && "tac_bizrecord".equals(v.getFormId())).count());
        // The balance button, in contrast, needs matching book type, period type and start period,
        // and it refuses this selection.
        Driver.clickItem(books, "balance");
        assertNull(Driver.lastOpened("tac_balance"));
        // Tips accumulate on the list, so index 1 is the second tip shown.
        assertTrue(Driver.messages(books, "tip").get(1).contains("账簿类型、期间类型、启用期间一致"));

        d.finished(0, 1);
        Driver.clickItem(books, "balance");
        // After O1 is finished, the balance button still refuses, with the "not started" tip as
        // the third tip.
        assertTrue(Driver.messages(books, "tip").get(2).contains("未启用"));
    }

    @Test
    void accountPickerOfListFiltersIsLimitedToTheBooksAccountTable() {
        BookData d = BookData.create("O1");
        // An account of another account table must not appear in the picker.
        long otherTable = TestData.accountTable("AT02", "Other");
        TestData.account(otherTable, "2202", "-1");
        for (String entity : List.of("tac_balance", "tac_baddebtaccrue")) {
            ListView list = Driver.openList(entity);
            // Setting org and book-type filters lets the picker know the book and, through it, its
            // account table.
            Driver.setListFilterCompare(list, "org.name", "110", "O1");
            Driver.setListFilterCompare(list, "booktype.name", "110", "Main book");
            FormView picker = Driver.openFilterF7(list, "account.name");

            // Each of the two lists must offer only the book's own account, and the list name goes
            // into the failure text.
            assertEquals(List.of(d.account), TestData.pks(Driver.rows((ListView) picker)),
                    entity + Driver.allMessages());
        }
    }
}
