package kd.fi.tac.verify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.tac.TestData;
import kd.host.ui.Driver;

/**
 * Data of the verification tests: an organisation with a finished current-account book, a currency,
 * an account and a customer, and business records on it.
 */
final class VerifyData extends TestData.Ledger {
    static final String[][] DEBIT = {{"unverifyamt", "83", "0"}, {"dc", "67", "1"}};
    static final String[][] CREDIT = {{"unverifyamt", "83", "0"}, {"dc", "67", "-1"}};

    final long org;
    final long account;
    final long customer;
    final long otherCustomer;
    /** the time order of the rules that scheme() makes */
    String timeOrder = "asc";

    private VerifyData(String orgName) {
        super(2026);
        org = TestData.org(orgName);
        account = TestData.account(accountTable, "1122", "1");
        customer = TestData.customer("C01", "Customer 1");
        otherCustomer = TestData.customer("C02", "Customer 2");
        bookStartedInFirstPeriod(org, true);
    }

    /** a clean host with an organisation with a finished book of the main book type */
    static VerifyData create() {
        TestData.reset();
        return new VerifyData("Org A");
    }

    /** a further organisation whose current-account book is not finished */
    long orgWithUnfinishedBook(String name) {
        long unfinished = TestData.org(name);
        bookStartedInFirstPeriod(unfinished, false);
        return unfinished;
    }

    /** an unverified business record of the organisation and the customer; dc "1" debit, "-1" credit */
    long record(String billNo, String dc, String amount) {
        return record(customer, billNo, dc, amount, 10);
    }

    /** an unverified business record of the organisation and a customer booked on a day of January */
    long record(long customerId, String billNo, String dc, String amount, int day) {
        Map<String, Object> values = unverifiedRecord(org, billNo, account, dc, amount, "1", day);
        values.put("customer", customerId);
        return TestData.save("tac_bizrecord", values);
    }

    /** an enabled scheme over these organisations with one rule: debit main records against credit ones */
    long debitAgainstCreditScheme(long... orgIds) {
        return scheme("1", DEBIT, CREDIT, orgIds);
    }

    /**
     * an enabled scheme over these organisations with one rule: the relation, the main and auxiliary filters
     * (rows of field, compare type, value) and the customer as match field
     */
    long scheme(String relation, String[][] mainRows, String[][] asstRows, long... orgIds) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("tac_verifyscheme");
        scheme.set("number", "VS" + orgIds.length);
        scheme.set("name", "Scheme");
        scheme.set("enable", "1");
        scheme.set("executor", RequestContext.get().getCurrUserId());
        for (long orgId : orgIds) {
            DynamicObject orgRow = scheme.getDynamicObjectCollection("orgentry").addNew();
            orgRow.set("org", orgId);
            orgRow.set("booktype", bookType);
        }
        DynamicObject rule = scheme.getDynamicObjectCollection("ruleentry").addNew();
        rule.set("verifyrelation", relation);
        rule.set("timeorder", timeOrder);
        rule.set("accountmatch", "0");
        rule.set("maindatesrc", "bookdate");
        rule.set("asstdatesrc", "bookdate");
        rule.set("matchfieldinfo", "[{\"mainfield\":\"customer.id\",\"asstfield\":\"customer.id\",\"matchrelation\":\"=\"}]");
        rule.set("mainfilter_tag", filter(mainRows));
        rule.set("asstfilter_tag", filter(asstRows));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme.getLong("id");
    }

    /** a rule filter as the rule editor stores it */
    static String filter(String[][] rows) {
        return TestData.condition(Stream.of(rows).map(row -> TestData.filterRow(row[0], row[1], row[2]))
                .collect(Collectors.toList()));
    }

    /** the verification logs with their entries, in the order of their ids */
    static List<DynamicObject> logs() {
        return List.of(BusinessDataServiceHelper.load("tac_verifylog", "id, executestatus, schemeid, creator, begintime, "
                + "entryentity.org, entryentity.recordcount, entryentity.maincount, entryentity.asstcount, "
                + "entryentity.isexception, entryentity.exceptioninfo, entryentity.exceptioninfo_tag",
                new QFilter[0], "id"));
    }

    /** the scheduler runs the scheme's plan task; waits for its background work */
    static void runSchemeTask(long scheme) throws Exception {
        Driver.runTask("kd.fi.tac.task.VerifySchemeExecuteTask", Map.of("schemeId", scheme));
        assertTrue(ThreadPools.awaitIdle(20000));
    }
}
