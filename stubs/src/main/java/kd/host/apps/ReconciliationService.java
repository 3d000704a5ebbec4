// Stand-in for the general ledger application (its ReconciliationService): compares a current-account
// book's balances (t_tac_balance, by account) with the ledger balances the stand-in keeps in gl_balance
// (host entity, metadata/gl_balance.json).
//
// execute(json) takes the ReconciliationParam of the caller (appNumber, orgId, bizBookId, periodId, init,
// oriResult) and answers the result model as JSON text:
//   {"orgId", "bizBookId", "bookTypeId", "periodId", "init", "balanced",
//    "rows": [{"accountId", "accountNumber", "accountName", "tacAmount", "glAmount", "diffAmount", "balanced"}]}
// Amounts are in base currency, debit positive. An initial run (init true) compares the book's opening
// balances (isperiod true) of the period with the ledger's opening balance (beginlocal) of that period;
// any other run compares the period's balances (isperiod false) with the ledger's closing balance
// (endlocal). The accounts compared are the current accounts of the book (tac_account of its account
// table applying to its organisation) and every account the book has balances on.
// When every account agrees the model is returned; otherwise a KDBizException with error code "2" carries
// the model as its first argument. A parameter that names no book or no period (absent or 0) gives error code "1".
package kd.host.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReconciliationService {

    public String execute(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        Long bookId = param == null ? null : param.getLong("bizBookId");
        Long periodId = param == null ? null : param.getLong("periodId");
        if (bookId == null || bookId == 0L || periodId == null || periodId == 0L) {
            throw new KDBizException(new ErrorCode("1", "Reconciliation needs a book and a period."));
        }
        boolean init = param.getBooleanValue("init");
        DynamicObject book = QueryServiceHelper.queryOne("tac_book", "id,org,booktype,accounttable",
                new QFilter[] {new QFilter("id", "=", bookId)});
        if (book == null) {
            throw new KDBizException(new ErrorCode("1", "The current-account book " + bookId + " does not exist."));
        }
        long orgId = book.getLong("org");
        long bookTypeId = book.getLong("booktype");

        Map<Long, BigDecimal> tac = tacAmounts(orgId, bookTypeId, periodId, init);
        Map<Long, BigDecimal> gl = ledgerAmounts(orgId, bookTypeId, periodId, init);
        TreeSet<Long> accounts = new TreeSet<>(bookAccounts(orgId, book.getLong("accounttable")));
        accounts.addAll(tac.keySet());

        Map<Long, DynamicObject> accountInfo = new LinkedHashMap<>();
        if (!accounts.isEmpty()) {
            for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,number,name",
                    new QFilter[] {new QFilter("id", "in", new ArrayList<>(accounts))})) {
                accountInfo.put(account.getLong("id"), account);
            }
        }
        boolean balanced = true;
        JSONArray rows = new JSONArray();
        for (Long accountId : accounts) {
            BigDecimal tacAmount = tac.getOrDefault(accountId, BigDecimal.ZERO);
            BigDecimal glAmount = gl.getOrDefault(accountId, BigDecimal.ZERO);
            BigDecimal diff = tacAmount.subtract(glAmount);
            boolean same = diff.signum() == 0;
            balanced &= same;
            JSONObject row = new JSONObject(true);
            row.put("accountId", accountId);
            DynamicObject info = accountInfo.get(accountId);
            row.put("accountNumber", info == null ? null : info.getString("number"));
            row.put("accountName", info == null ? null : info.getString("name"));
            row.put("tacAmount", tacAmount.stripTrailingZeros().toPlainString());
            row.put("glAmount", glAmount.stripTrailingZeros().toPlainString());
            row.put("diffAmount", diff.stripTrailingZeros().toPlainString());
            row.put("balanced", same);
            rows.add(row);
        }
        JSONObject model = new JSONObject(true);
        model.put("appNumber", param.getString("appNumber"));
        model.put("orgId", orgId);
        model.put("bizBookId", bookId);
        model.put("bookTypeId", bookTypeId);
        model.put("periodId", periodId);
        model.put("init", init);
        model.put("balanced", balanced);
        model.put("rows", rows);
        String result = model.toJSONString();
        if (!balanced) {
            throw new KDBizException(new ErrorCode("2",
                    "The current-account balances differ from the general ledger."), result);
        }
        return result;
    }

    /** the book's balances per account, debit positive: the reclassified account and amount when set */
    private static Map<Long, BigDecimal> tacAmounts(long orgId, long bookTypeId, long periodId, boolean init) {
        QFilter filter = ofBookPeriod(orgId, bookTypeId, periodId).and(new QFilter("isperiod", "=", init));
        Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tac_balance",
                "account,balbase,balancedc,rclaccount,rclbalbase,rclbaldc", new QFilter[] {filter})) {
            long account = row.getLong("rclaccount");
            BigDecimal amount = row.getBigDecimal("rclbalbase");
            String dc = row.getString("rclbaldc");
            if (account == 0L) {
                account = row.getLong("account");
                amount = row.getBigDecimal("balbase");
                dc = row.getString("balancedc");
            }
            if (account == 0L) {
                continue;
            }
            amount = amount == null ? BigDecimal.ZERO : amount;
            if ("-1".equals(dc)) {
                amount = amount.negate();
            }
            amounts.merge(account, amount, BigDecimal::add);
        }
        return amounts;
    }

    /** the ledger's balances per account (gl_balance), debit positive */
    private static Map<Long, BigDecimal> ledgerAmounts(long orgId, long bookTypeId, long periodId, boolean init) {
        QFilter filter = ofBookPeriod(orgId, bookTypeId, periodId);
        String amountField = init ? "beginlocal" : "endlocal";
        Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", "account," + amountField,
                new QFilter[] {filter})) {
            BigDecimal amount = row.getBigDecimal(amountField);
            amounts.merge(row.getLong("account"), amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
        }
        return amounts;
    }

    /** the rows of the organisation, book type and period */
    private static QFilter ofBookPeriod(long orgId, long bookTypeId, long periodId) {
        return new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId))
                .and(new QFilter("period", "=", periodId));
    }

    /** the current accounts of the book: enabled tac_account rows of its account table for its organisation */
    private static List<Long> bookAccounts(long orgId, long accountTableId) {
        QFilter filter = new QFilter("orgentry.applyorg", "=", orgId);
        filter.and(new QFilter("accounttable", "=", accountTableId));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        List<Long> accounts = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tac_account", "entry.account", new QFilter[] {filter})) {
            long account = row.getLong("entry.account");
            if (account != 0L && !accounts.contains(account)) {
                accounts.add(account);
            }
        }
        return accounts;
    }
}
