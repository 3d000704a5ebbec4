/*
 * A list plugin for account books that checks the selected rows before four toolbar operations and
 * then opens the follow-up screen for each. For the start-period setting, initial business record
 * and initial balance operations, beforeDoOperation queries the selected books and cancels the
 * operation with a tip if they disagree. Otherwise it stores a JSON map of their shared values in
 * the page cache, and afterDoOperation reads that map back as the parameters of the popup or list
 * it opens. The popup's return value then starts the "startperiod" operation. Reconciliation needs
 * exactly one selected book and opens a result tab; anti-finish asks for confirmation when a
 * current-period balance exists.
 */
package kd.fi.tac.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.tac.common.helper.ReconcileHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 账簿列表界面插件，处理启用期间设置、期初业务记录、期初往来余额、反初始化及对账等操作
 */
public class BookList extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(BookList.class);

    /**
     * Only the three start-period related operations are checked here; every other operation key
     * passes straight through without touching the page cache.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if (Objects.equals("startperiodsetting", key) || Objects.equals("bizrecord", key)
            || Objects.equals("balance", key)) {
            String key1 = "startperiod";
            String key2 = "adjstartperiod";
            String key3 = "rclstartperiod";
            String key4 = "offsetstartperiod";
            String key5 = "accstartperiod";
            // Maps each start-period field of tac_book to its display name; the key set also
            // builds the query field list and limits which differing fields produce per-field
            // messages.
            Map<String, String> propertyNameMap = new HashMap<>(4);
            propertyNameMap.put(key1, ResManager.loadKDString("启用期间",
                "BookList_0", "fi-tac", new Object[0]));
            propertyNameMap.put(key2, ResManager.loadKDString("调汇启用期间",
                "BookList_1", "fi-tac", new Object[0]));
            propertyNameMap.put(key3, ResManager.loadKDString("重分类启用期间",
                "BookList_2", "fi-tac", new Object[0]));
            propertyNameMap.put(key4, ResManager.loadKDString("往来科目抵消启用期间",
                "BookList_3", "fi-tac", new Object[0]));
            propertyNameMap.put(key5, ResManager.loadKDString("坏账计提启用期间",
                "BookList_4", "fi-tac", new Object[0]));

            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Reads the selected books fresh from the database rather than from the list rows, so
            // all the period fields and the finish flag are available.
            DynamicObjectCollection books = QueryServiceHelper.query("tac_book",
                "org,booktype,periodtype,finish," + String.join(",", propertyNameMap.keySet()),
                new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});

            Set<Long> orgIds = new HashSet<>(4);
            boolean startperiodsetting = Objects.equals("startperiodsetting", key);
            // Collects the names of fields that are empty where a value is needed, or that differ
            // between selected books; "finish" is also added here when any book is finished.
            Set<String> diffPropertys = new HashSet<>(4);// 为空或不一致的属性
            // Holds the one shared value per field, to be passed on as custom parameters; a field
            // that differs keeps the first book's value.
            Map<String, Object> valueMap = new HashMap<>(4);
            for (DynamicObject book : books) {
                orgIds.add(book.getLong("org"));
                if (book.getBoolean("finish")) {
                    diffPropertys.add("finish");
                }
                // 账簿类型、期间类型
                checkAndPut("booktype", book.getLong("booktype"), false, diffPropertys, valueMap);
                checkAndPut("periodtype", book.getLong("periodtype"), false, diffPropertys, valueMap);

                // 启用期间
                if (startperiodsetting) {
                    // 各启用期间需全部为空或全部相同
                    for (String property : propertyNameMap.keySet()) {
                        Long period = book.getLong(property);
                        // nullSame is true here, so an empty period is compared like any other
                        // value instead of being flagged at once: periods 5, 5, 7 across three
                        // books mark the field as differing on the third book.
                        checkAndPut(property, period, true, diffPropertys, valueMap);
                    }
                } else {
                    // 全部有值
                    long startperiod = book.getLong(key1);
                    // For records and balances a zero start period means the book has not been
                    // given one, which fails the check.
                    if (startperiod == 0) {
                        diffPropertys.add(key1);
                    }
                    // Only the balance operation needs every book to share the same start period;
                    // business records just need one to be set.
                    if (Objects.equals("balance", key)) { // 相同
                        checkAndPut(key1, startperiod, false, diffPropertys, valueMap);
                    }
                }
            }
            StringBuilder errorStr = new StringBuilder(10);
            errorStr.append(ResManager.loadKDString("请选择满足以下条件的数据：",
                "BookList_5", "fi-tac", new Object[0]));

            StringBuilder error = new StringBuilder(10);
            // A finished book fails the records and balance checks; for the start-period setting
            // it only locks the popup through the unEnable flag.
            boolean unEnable = diffPropertys.contains("finish");
            if (startperiodsetting) {
                if (diffPropertys.contains("periodtype")) {
                    error.append(ResManager.loadKDString("期间类型相同；",
                        "BookList_6", "fi-tac", new Object[0]));
                }
                // 检查相同
                diffPropertys.retainAll(propertyNameMap.keySet());
                for (String property : diffPropertys) {
                    error.append(propertyNameMap.get(property))
                        .append(ResManager.loadKDString("全部为空或全部相同；",
                        "BookList_7", "fi-tac", new Object[0]));
                }
                if (error.length() > 0) {
                    // Every message fragment ends in a one-character separator; the last one is
                    // removed and replaced by a full stop before the tip is shown and the
                    // operation cancelled.
                    errorStr.append(error.deleteCharAt(error.length() - 1)).append('。');
                    this.getView().showTipNotification(errorStr.toString(), 10000);
                    args.setCancel(true);
                    return;
                }

                // Once a book is known to block editing, the per-book queries are skipped;
                // otherwise any book with an initial business record (isperiod true) for its org
                // and book type sets unEnable.
                if (!unEnable) {
                    // 存在期初业务记录时标记为unEnable
                    for (DynamicObject book : books) {
                        QFilter filter = new QFilter("org", "=", book.getLong("org"));
                        filter.and("booktype", "=", book.getLong("booktype"));
                        filter.and("isperiod", "=", Boolean.TRUE);
                        boolean exist = QueryServiceHelper.exists("tac_bizrecord", new QFilter[] {filter});
                        if (exist) {
                            unEnable = true;
                        }
                    }
                }
                // Passed to the tac_startperiod popup through the cached map.
                valueMap.put("unEnable", unEnable);
            } else if (Objects.equals("bizrecord", key) || Objects.equals("balance", key)) { // 业务记录、余额
                if (unEnable) {
                    error.append(ResManager.loadKDString("未启用；",
                        "BookList_8", "fi-tac", new Object[0]));
                }
                if (diffPropertys.contains(key1)) {
                    error.append(ResManager.loadKDString("启用期间不为空；",
                        "BookList_9", "fi-tac", new Object[0]));
                }
                // The consistency rule only matters when more than one row is selected, because a
                // single book cannot disagree with itself.
                if (selectedRows.size() > 1 && Objects.equals("balance", key)
                    && (diffPropertys.contains("booktype") || diffPropertys.contains("periodtype")
                    || diffPropertys.contains(key1))) {
                    error.append(ResManager.loadKDString("账簿类型、期间类型、启用期间一致。",
                        "BookList_11", "fi-tac", new Object[0]));
                }
                if (error.length() > 0) {
                    errorStr.append(error.deleteCharAt(error.length() - 1)).append('。');
                    this.getView().showTipNotification(errorStr.toString(), 10000);
                    args.setCancel(true);
                    return;
                }
            }
            // Org ids are collected from every selected book, so a list opened later covers all
            // the chosen orgs.
            valueMap.put("org", orgIds);
            // Cached as JSON because showForm and showList run later in afterDoOperation, which
            // has no access to this method's locals.
            this.getPageCache().put("valueMap", SerializationUtils.toJsonString(valueMap));
        }
    }

    /**
     * Records the first value seen for a property and marks the property in diffPropertys when a
     * later value is empty (if nullSame is false) or not equal.
     */
    private void checkAndPut(String property, Long value, boolean nullSame, Set<String> diffPropertys,
        Map<String, Object> valueMap) {
        // Once a property is known to differ, later books cannot change the outcome.
        if (diffPropertys.contains(property)) { // 已检查
            return;
        }
        // Clears the stored value so no stale value for a failed field reaches the opened form.
        if (!nullSame && CommonUtils.isEmpty(value)) { // 全部有值
            diffPropertys.add(property);
            valueMap.put(property, null);
        } else {
            // The first call stores the value; later calls compare with it using compareTo, so
            // equal Long objects that are not the same instance still match.
            Long existingValue = (Long) valueMap.get(property);
            if (existingValue == null) { // 全部相同
                valueMap.put(property, value);
            } else if (existingValue.compareTo(value) != 0) {
                diffPropertys.add(property);
            }
        }
    }

    /**
     * Opens the start-period popup with the map cached by beforeDoOperation, so this must only run
     * after a checked "startperiodsetting" operation.
     */
    private void showForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParams(SerializationUtils.fromJsonString(this.getPageCache().get("valueMap"), Map.class));
        fsp.setFormId("tac_startperiod");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The action id lets closedCallBack tell this popup's return apart from those of the lists
        // opened by showList.
        fsp.setCloseCallBack(new CloseCallBack(this, "startperiodsetting"));// 创建弹窗回调函数信息
        this.getView().showForm(fsp);
    }

    /**
     * Opens the follow-up screen only after the operation succeeded; a null result means there is
     * nothing to act on.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (result == null) {
            return;
        }
        String key = args.getOperateKey();
        if (result.isSuccess()) {
            if (Objects.equals("startperiodsetting", key)) {
                this.showForm();
            } else if (Objects.equals("bizrecord", key)) {
                this.showList(key, "tac_bizrecord",
                    ResManager.loadKDString("期初业务记录", "BookList_16", "fi-tac", new Object[0]));
            } else if (Objects.equals("balance", key)) {
                this.showList(key, "tac_balance",
                    ResManager.loadKDString("期初往来余额", "BookList_17", "fi-tac", new Object[0]));
            } else if (Objects.equals("reconciliation", key)) {
                // invokeReconciliation allows only one selected row, so the first success id is
                // the book to reconcile.
                this.reconciliation(result.getSuccessPkIds().get(0));
            }
        }

        // Because && binds tighter than ||, finish and antifinish refresh the list whatever the
        // result, while startperiod refreshes only on success.
        if (Objects.equals("finish", key) || Objects.equals("antifinish", key)
            || Objects.equals("startperiod", key) && result.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Calls the reconciliation service for one book and opens the result tab with the model string
     * it returns, or shows the failure as a tip.
     */
    private void reconciliation(Object pk) {
        DynamicObject tacBook = BusinessDataServiceHelper.loadSingle(pk, "tac_book");
        boolean exception = false;
        String openParam = null;
        String code = null;
        String message = null;

        // 调用对账服务
        try {
            openParam = ReconcileHelper.invokeReconciliationService(tacBook);
        } catch (KDBizException e) {
            // A business exception can still carry the result model as its first argument; it is
            // kept so that error code "2" can still show the results.
            if (e.getArgs().length > 0) {
                openParam = e.getArgs()[0].toString();
            }
            ErrorCode ec = e.getErrorCode();
            code = ec.getCode();
            message = ec.getMessage();
            exception = true;
        } catch (Exception e) {
            // Other exceptions have no error code, so they always end in a tip notification rather
            // than the result page.
            logger.error("ai-execute error : " + e);
            message = e.getMessage() == null ? e.toString() : e.getMessage();

            exception = true;
        }

        boolean isShow = false;
        if (exception) {
            // 错误码为2时仍显示结果界面
            if ("2".equals(code)) {
                isShow = true;
            } else {
                // Adds a closing full stop to the message only if it lacks one.
                message = message.endsWith("。") ? message : message + "。";
                this.getView().showTipNotification(message);
            }
        } else {
            isShow = true;
        }

        // 显示对账结果界面。
        if (isShow) {
            FormShowParameter parame = new FormShowParameter();
            parame.setFormId("frm_reconciliation_rst_fst");
            parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 设置弹窗打开方式
            parame.setCustomParam("model", openParam);
            this.getView().showForm(parame);
        }
    }

    /**
     * Opens the given bill list in a new main tab, using the cached selection values as filter
     * parameters.
     */
    private void showList(String key, String formId, String caption) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(formId);
        lsp.setCaption(caption);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setCloseCallBack(new CloseCallBack(this, key));

        Map<String, Object> valueMap = SerializationUtils.fromJsonString(this.getPageCache().get("valueMap"),
            Map.class);
        // Added on top of the cached values so the opened list only shows initialisation data.
        valueMap.put("isperiod", "true");// 只显示初始化数据
        lsp.setCustomParams(valueMap);
        this.getView().showForm(lsp);
    }

    /**
     * Only a non-empty return from the start-period popup triggers the "startperiod" operation;
     * cancelling the popup does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (Objects.equals("startperiodsetting", evt.getActionId()) && !CommonUtils.isEmpty(evt.getReturnData())) {
            String startperiodString = (String) evt.getReturnData();
            OperateOption param = OperateOption.create();
            // The popup's return string is passed unchanged as an operation variable;
            // afterDoOperation then refreshes the list on success.
            param.setVariableValue("startperiod", startperiodString);
            this.getView().invokeOperation("startperiod", param);
        }
    }

    /**
     * Anti-finish is started from here instead of as a plain operation so that a confirmation can
     * be shown first.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("antifinish".equals(key)) {
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            DataSet books = QueryServiceHelper.queryDataSet("queryBooks", "tac_book", "org,booktype,curperiod",
                new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())}, "");

            boolean existBalance = false;
            // Stops at the first book that has a balance in its current period; one confirmation
            // covers the whole selection.
            for (Row book : books) {
                QFilter filter = new QFilter("org", "=", book.getLong("org"));
                filter.and("booktype", "=", book.getLong("booktype"));
                filter.and("period", "=", book.getLong("curperiod"));
                existBalance = QueryServiceHelper.exists("tac_balance", new QFilter[] {filter});
                if (existBalance) {
                    this.getView().showConfirm(ResManager.loadKDString("反初始化将自动删除当前期间往来余额，是否继续？",
                        "BookList_18", "fi-tac", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(key));
                    books.close();
                    return;
                }
            }
            books.close();
            // Reaching this point means no selected book had such a balance, so the operation runs
            // without asking.
            if (!existBalance) {
                this.getView().invokeOperation(key);
            }
        }
        // 对账
        if ("tblreconciliation".equals(key)) {
            this.invokeReconciliation();
        }
    }

    /**
     * The callback id is the toolbar key passed to ConfirmCallBackListener, so only a Yes on the
     * anti-finish prompt runs the operation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, event.getResult());
        if (isOK && "antifinish".equals(key)) {
            this.getView().invokeOperation(key);
        }
    }

    /**
     * 校验选中数据后执行对账。
     */
    private void invokeReconciliation() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        // Primary keys are collected into a set, so a key selected twice counts once; zero or more
        // than one distinct key stops with a tip before any operation runs.
        if (pkSet.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "InitList_6", "fi-ar-formplugin", new Object[0]));
            return;
        }
        if (pkSet.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行操作。",
                "InitList_3", "fi-ar-formplugin", new Object[0]));
            return;
        }

        // 执行对账操作。
        this.getView().invokeOperation("reconciliation");

    }
}
