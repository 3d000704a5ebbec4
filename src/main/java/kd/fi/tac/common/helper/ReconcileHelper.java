/*
 * Prepares and runs the reconciliation of a tac book and first checks that the book fits its
 * general ledger account book. getGlBooks loads the enabled gl_accountbook rows for sets of
 * organisations and book types into a map keyed "org id_book type id".
 * beforeReconciliationValidate looks each record up in that map and applies eight checks in order,
 * returning the first failure message or null. invokeReconciliationService turns the tac book into
 * a ReconciliationParam, serialises it with fastjson and calls the remote ReconciliationService.
 */
package kd.fi.tac.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.tac.common.pojo.ReconciliationParam;

public class ReconcileHelper {
    private static final Log logger = LogFactory.getLog(ReconcileHelper.class);

    /**
     * 对账
     *
     * @param tacBook 对账簿
     */
    public static String invokeReconciliationService(DynamicObject tacBook) {
        ReconciliationParam param = getReconciliationParam(tacBook);
        // The result of the remote execute call is cast to String, so the service must return a
        // string or null.
        return (String) DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute",
                new Object[]{JSONObject.toJSONString(param)});
    }

    /**
     * 组装对账参数
     */
    private static ReconciliationParam getReconciliationParam(DynamicObject tacBook) {
        ReconciliationParam param = new ReconciliationParam();
        // Sends the tac book's own start period, not the ledger's current period, together with
        // flags that mark this as an initial run.
        long startPeriodId = tacBook.getLong("startperiod.id");
        param.setPeriodId(startPeriodId);
        param.setAppNumber("tac");
        param.setBizBookId(tacBook.getLong("id"));
        param.setOrgId(tacBook.getLong("org.id"));
        param.setOriResult(true);
        param.setInit(true);
        return param;
    }

    /**
     * 对账前校验
     * <p>
     * 1.	会计账簿存在、启用
     * 2.	总账未结束初始化：存在会计账簿，总账未开启结束初始化的，提示：”总账没有结束初始化“，禁止操作
     * 3.	会计账簿期间类型与往来初始化期间类型不一致，提示：”会计账簿期间类型与往来初始化期间类型不一致，禁止操作“
     * 4.	会计账簿科目表与往来初始化科目表不一致，提示：”会计账簿科目表与往来初始化科目表不一致，禁止操作“
     * 5.	账簿当前期间为空：会计账簿当前期间为空，提示：”会计账簿的当前期间为空，禁止操作“
     * 6.	账簿的启用期间为空：会计账簿的启用期间为空，提示：”会计账簿的启用期间为空，禁止操作“
     * 7.	启用期间为空：往来初始化的启用期间为空， 提示： ” 请先进行启用期间设置“
     * 8.	期间范围不对：”往来初始化“启用期间不在对应会计账簿的启用期间与当前期间范围内，禁止操作
     *
     * @return 校验失败的提示信息，校验通过返回null
     */
    public static String beforeReconciliationValidate(DynamicObject data, Map<String, DynamicObject> glBookMap) {

        // A custom parameter whose text is exactly "true" skips every check and returns null, so
        // reconciliation proceeds without validation.
        Object ignoreBeforeReconciliationValidate = ParamInfoHelper.getCustomParameter("ignoreBeforeReconciliationValidate");
        if (!ObjectUtils.isEmpty(ignoreBeforeReconciliationValidate) && "true".equals(ignoreBeforeReconciliationValidate.toString())) {
            return null;
        }

        DynamicObject org = data.getDynamicObject("org");
        DynamicObject bookType = data.getDynamicObject("booktype");
        String uniqueKey = org.getLong("id") + "_" + bookType.getLong("id");
        // The key must match the format built in getGlBooks, e.g. org 100 and book type 7 give
        // 100_7. org and booktype must be set, or getLong on a null object throws. Checks below
        // stop at the first failure, so a record with several problems reports only the earliest
        // one.
        DynamicObject accountBook = glBookMap.get(uniqueKey);
        //1.	会计账簿存在、启用
        if (ObjectUtils.isEmpty(accountBook)) {
            return ResManager.loadKDString("会计账簿未创建或未启用，请检查", "ReconcileHelper_1", "fi-tac");
        }
        //2.	总账未结束初始化：存在会计账簿，总账未开启结束初始化的，提示：”总账没有结束初始化“，禁止操作
        if (!accountBook.getBoolean("isendinit")) {
            return ResManager.loadKDString("总账没有结束初始化", "ReconcileHelper_2", "fi-tac");
        }
        //3.	会计账簿期间类型与往来初始化期间类型不一致，禁止操作
        if (data.getLong("periodtype.id") != accountBook.getLong("periodtype.id")) {
            return ResManager.loadKDString("会计账簿期间类型与往来初始化期间类型不一致，禁止操作", "ReconcileHelper_3", "fi-tac");
        }
        //4.	会计账簿科目表与往来初始化科目表不一致，禁止操作
        if (data.getLong("accounttable.id") != accountBook.getLong("accounttable.id")) {
            return ResManager.loadKDString("会计账簿科目表与往来初始化科目表不一致，禁止操作", "ReconcileHelper_4", "fi-tac");
        }
        //5.	账簿当前期间为空：会计账簿当前期间为空，禁止操作
        DynamicObject curPeriod = accountBook.getDynamicObject("curperiod");
        if (ObjectUtils.isEmpty(curPeriod)) {
            return ResManager.loadKDString("会计账簿的当前期间为空，禁止操作", "ReconcileHelper_5", "fi-tac");
        }
        //6.	账簿的启用期间为空：会计账簿的启用期间为空，禁止操作
        DynamicObject startPeriod = accountBook.getDynamicObject("startperiod");
        if (ObjectUtils.isEmpty(startPeriod)) {
            return ResManager.loadKDString("会计账簿的启用期间为空，禁止操作", "ReconcileHelper_6", "fi-tac");
        }
        //7.	启用期间为空：往来初始化的启用期间为空， 提示： ” 请先进行启用期间设置“
        DynamicObject tacStartPeriod = data.getDynamicObject("startperiod");
        if (ObjectUtils.isEmpty(tacStartPeriod)) {
            return ResManager.loadKDString("请先进行启用期间设置", "ReconcileHelper_7", "fi-tac");
        }
        //8.	期间范围不对：”往来初始化“启用期间不在对应会计账簿的启用期间与当前期间范围内，禁止操作
        if (PeriodHelper.compare2period(tacStartPeriod, curPeriod) > 0 || PeriodHelper.compare2period(tacStartPeriod, startPeriod) < 0) {
            return ResManager.loadKDString("“往来初始化”启用期间不在对应会计账簿的启用期间与当前期间范围内，禁止操作", "ReconcileHelper_8", "fi-tac");
        }
        return null;
    }

    /**
     * 获取总账账簿信息 组装map key=组织id_账簿类型id value=账簿
     */
    public static Map<String, DynamicObject> getGlBooks(Set<Long> orgIds, Set<Long> bookTypeIds) {
        // Only enabled books are loaded, so a disabled ledger book is absent from the map and
        // fails the first validation check.
        QFilter qFilter = new QFilter("org", "in", orgIds);
        qFilter.and(new QFilter("bookstype", "in", bookTypeIds));
        qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        String selector = "org,bookstype,periodtype,accounttable,startperiod,curperiod,isendinit";
        Map<Object, DynamicObject> glAccountBooks = BusinessDataServiceHelper.loadFromCache("gl_accountbook", selector, new QFilter[]{qFilter});

        Map<String, DynamicObject> glBookMap = new HashMap<>(glAccountBooks.size());
        for (DynamicObject glAccountBook : glAccountBooks.values()) {
            // Ids are read as strings so that the text matches the key built from longs in
            // beforeReconciliationValidate. If two books share an org and book type, only the last
            // one seen is kept.
            String uniqueKey = glAccountBook.getString("org.id") + "_" + glAccountBook.getString("bookstype.id");
            glBookMap.put(uniqueKey, glAccountBook);
        }

        return glBookMap;
    }
}
