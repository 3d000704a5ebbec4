package kd.fi.tac.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.tac.TestData;

/**
 * Data of the verification tests: an organisation with a finished current-account book, a currency,
 * an account and a customer, and business records on it.
 */
final class VerifyData {
    static final String[][] DEBIT = {{"unverifyamt", "83", "0"}, {"dc", "67", "1"}};
    static final String[][] CREDIT = {{"unverifyamt", "83", "0"}, {"dc", "67", "-1"}};

    final long org;
    final long bookType;
    final long currency;
    final long account;
    final long customer;
    final long otherCustomer;
    /** the time order of the rules that scheme() makes */
    String timeOrder = "asc";
    final List<Long> periods;

    private VerifyData(String orgName) {
        org = TestData.org(orgName);
        bookType = TestData.bookType();
        currency = TestData.currency();
        long periodType = TestData.periodType();
        periods = TestData.periods(periodType, 2026);
        long accountTable = TestData.accountTable();
        account = TestData.account(accountTable, "1122", "1");
        customer = TestData.save("bd_customer", Map.of("number", "C01", "name", "Customer 1", "enable", "1"));
        otherCustomer = TestData.save("bd_customer", Map.of("number", "C02", "name", "Customer 2", "enable", "1"));
        book(org, true);
    }

    /** an organisation with a finished book of the main book type */
    static VerifyData create() {
        return new VerifyData("Org A");
    }

    /** a current-account book of the organisation */
    long book(long orgId, boolean finish) {
        Map<String, Object> values = new HashMap<>();
        values.put("org", orgId);
        values.put("booktype", bookType);
        values.put("basecurrency", currency);
        values.put("finish", finish);
        values.put("startperiod", periods.get(0));
        values.put("curperiod", periods.get(0));
        return TestData.save("tac_book", values);
    }

    /** an unverified business record of the customer; dc "1" debit, "-1" credit */
    long record(long orgId, String billNo, String dc, String amount) {
        return record(orgId, customer, billNo, dc, amount, 10);
    }

    /** an unverified business record of a customer booked on a day of January */
    long record(long orgId, long customerId, String billNo, String dc, String amount, int day) {
        BigDecimal value = new BigDecimal(amount);
        Map<String, Object> values = new HashMap<>();
        values.put("billno", billNo);
        values.put("org", orgId);
        values.put("booktype", bookType);
        values.put("account", account);
        values.put("dc", dc);
        values.put("customer", customerId);
        values.put("currency", currency);
        values.put("basecurrency", currency);
        values.put("quotation", "0");
        values.put("exchangerate", BigDecimal.ONE);
        values.put("amount", value);
        values.put("amountbase", value);
        values.put("unverifyamt", value);
        values.put("unverifyamtbase", value);
        values.put("bizdate", TestData.date(2026, 1, day));
        values.put("bookdate", TestData.date(2026, 1, day));
        values.put("srctype", "BILL");
        values.put("adjustclassify", " ");
        values.put("issplit", false);
        values.put("isperiod", false);
        return TestData.save("tac_bizrecord", values);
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
        List<SimpleFilterRow> filterRows = new ArrayList<>();
        for (String[] row : rows) {
            filterRows.add(row(row[0], row[1], row[2]));
        }
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(filterRows);
        CRCondition crCondition = new CRCondition();
        crCondition.setFilterCondition(condition);
        return SerializationUtils.toJsonString(crCondition);
    }

    static SimpleFilterRow row(String field, String compareType, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        row.setLogic("0");
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value);
        row.setValue(new ArrayList<>(List.of(filterValue)));
        return row;
    }

    static BigDecimal unverified(long recordId) {
        return BusinessDataServiceHelper.loadSingle(recordId, "tac_bizrecord").getBigDecimal("unverifyamt");
    }
}
