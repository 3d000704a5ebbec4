// Stand-in for the voucher application's SDK (kd.sdk.fi.ai): answers the voucher lines generated from
// source bills, from the lines the stand-in keeps in the host entity ai_bizvoucherline
// (metadata/ai_bizvoucherline.json).
package kd.sdk.fi.ai.business.utils.bizvoucher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapBizVoucherSdk {
    private static final String SELECT = "id,org,booktype,billentity,billid,entryid,account,asstactitem,currency,"
            + "basecurrency,amount,amountbase,exchangerate,exchtype,bookeddate,entrydc,voucherid";

    private DapBizVoucherSdk() {
    }

    /**
     * param: "org" (organisation id) and "billinfo" (a list of maps: "billid" and "entryid" as text, "0" for a
     * bill without entry; "billentity" the source bill's entity; "entryentity" the entry's key).
     * Answers one map per voucher line of those bill lines in that organisation (a new, modifiable list):
     * billid, entryid, account, booktype, currency, basecurrency, voucherid (Long); billentity, exchtype
     * (the quotation "1"/"2"), entrydc ("1" debit, "-1" credit) (String); amount, amountbase, exchangerate
     * (BigDecimal); bookeddate (Date); asstactitem (Map: accounting-item type id (Long) -> the dimension
     * value, a Long id for basedata and assistant data, a String for text).
     */
    public static List<Map<String, Object>> getBizVoucherAccountInfo(Map<String, Object> param) {
        List<Map<String, Object>> result = new ArrayList<>();
        Object org = param == null ? null : param.get("org");
        List<?> billInfos = param == null ? null : (List<?>) param.get("billinfo");
        if (org == null || billInfos == null || billInfos.isEmpty()) {
            return result;
        }
        Set<String> wanted = new HashSet<>();
        Set<Long> billIds = new HashSet<>();
        for (Object item : billInfos) {
            Map<?, ?> info = (Map<?, ?>) item;
            Long billId = toLong(info.get("billid"));
            if (billId == null) {
                continue;
            }
            Long entryId = toLong(info.get("entryid"));
            billIds.add(billId);
            wanted.add(info.get("billentity") + "|" + billId + "|" + (entryId == null ? 0L : entryId));
        }
        if (billIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", toLong(org));
        filter.and(new QFilter("billid", "in", new ArrayList<>(billIds)));
        for (DynamicObject line : QueryServiceHelper.query("ai_bizvoucherline", SELECT, new QFilter[] {filter}, "id")) {
            String key = line.getString("billentity") + "|" + line.getLong("billid") + "|" + line.getLong("entryid");
            if (!wanted.contains(key)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("billentity", line.getString("billentity"));
            row.put("billid", line.getLong("billid"));
            row.put("entryid", line.getLong("entryid"));
            row.put("account", line.getLong("account"));
            row.put("booktype", line.getLong("booktype"));
            row.put("currency", line.getLong("currency"));
            row.put("basecurrency", line.getLong("basecurrency"));
            row.put("amount", decimal(line.getBigDecimal("amount")));
            row.put("amountbase", decimal(line.getBigDecimal("amountbase")));
            row.put("exchangerate", decimal(line.getBigDecimal("exchangerate")));
            row.put("exchtype", line.getString("exchtype"));
            row.put("bookeddate", line.getDate("bookeddate"));
            row.put("entrydc", line.getString("entrydc"));
            row.put("voucherid", line.getLong("voucherid"));
            row.put("asstactitem", dimensions(line.getString("asstactitem")));
            result.add(row);
        }
        return result;
    }

    private static BigDecimal decimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** the stored JSON object {"<accounting-item type id>": value} as type id -> Long id or String text */
    private static Map<Long, Object> dimensions(String json) {
        Map<Long, Object> dims = new LinkedHashMap<>();
        if (json == null || json.trim().isEmpty()) {
            return dims;
        }
        JSONObject object = JSON.parseObject(json);
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number) {
                value = ((Number) value).longValue();
            } else if (value != null) {
                value = value.toString();
            }
            dims.put(Long.valueOf(entry.getKey().trim()), value);
        }
        return dims;
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
