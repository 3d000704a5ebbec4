// Stand-in for the host platform: the host's part that a caller (the example, tests, job checks)
// drives - boot the stand-in, open forms and lists by id with their plug-ins, do what a user does
// (set a field, click a button or toolbar item, pick basedata, select list rows, answer a
// confirmation, close a child form with its data), run a scheduled task, and read messages, opened
// forms and data.
package kd.host.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.threads.ThreadPools;
import kd.host.Host;

public final class Driver {
    private Driver() {
    }

    // ---- the stand-in

    /** boots the stand-in (database, metadata, seed data, current user); idempotent */
    public static void boot() {
        Host.boot();
    }

    /** drops all data and opened forms and boots again */
    public static void reset() {
        // background work of the previous user (jobs, pool tasks) ends before its data goes
        try {
            ThreadPools.awaitIdle(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ThreadPools.takeFailures();
        Host.reset();
        Session.reset();
    }

    // ---- opening forms and lists

    /** opens a form (new data) by id */
    public static FormView openForm(String formId) {
        return openForm(formId, null);
    }

    /** opens a form (new data) by id with custom parameters */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return open(parameter);
    }

    /** opens the edit form of a stored record by primary key */
    public static FormView openRecord(String formId, Object pk, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(status == null ? OperationStatus.EDIT : status);
        return open(parameter);
    }

    /** opens the list of an entity */
    public static ListView openList(String entityId) {
        return openList(entityId, null);
    }

    /** opens the list of an entity with custom parameters */
    public static ListView openList(String entityId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.setFormId(entityId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return (ListView) open(parameter);
    }

    /** opens a form or list with a prepared show parameter, as a top form */
    public static FormView open(FormShowParameter parameter) {
        boot();
        return FormView.open(parameter, null);
    }

    // ---- what a user does

    /** types a header value (fires beforeFieldPostBack, then propertyChanged when the value changes) */
    public static void setValue(FormView view, String key, Object value) {
        setValue(view, key, value, -1);
    }

    /** types a value into a cell of an entry row */
    public static void setValue(FormView view, String key, Object value, int rowIndex) {
        act(view, () -> view.enterValue(key, value, rowIndex));
    }

    /** clicks a button (or any control with click listeners) */
    public static void click(FormView view, String key) {
        act(view, () -> view.click(key));
    }

    /** clicks a toolbar item: beforeItemClick, itemClick and the bound operation */
    public static void clickItem(FormView view, String itemKey) {
        act(view, () -> view.clickItem(itemKey));
    }

    /** invokes an operation as a plug-in would (beforeDoOperation, operation, afterDoOperation) */
    public static OperationResult invoke(FormView view, String operateKey) {
        return invoke(view, operateKey, null);
    }

    /** invokes an operation with option variables */
    public static OperationResult invoke(FormView view, String operateKey, Map<String, String> variables) {
        OperateOption option = OperateOption.create();
        if (variables != null) {
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                option.setVariableValue(variable.getKey(), variable.getValue());
            }
        }
        OperationResult[] result = new OperationResult[1];
        act(view, () -> result[0] = view.invokeOperation(operateKey, option));
        return result[0];
    }

    /** selects rows of a list by primary key */
    public static void select(ListView list, Object... pks) {
        list.selectRows(pks);
    }

    /** ticks rows of an entry grid (fires the grid's row click) */
    public static void selectEntryRows(FormView view, String entryKey, int... rows) {
        act(view, () -> view.selectEntryRows(entryKey, rows));
    }

    /** opens the picker of a basedata field; null when a plug-in cancelled it (see the messages) */
    public static ListView openF7(FormView view, String key, int rowIndex) {
        ListView[] picker = new ListView[1];
        act(view, () -> picker[0] = view.openF7(key, rowIndex));
        return picker[0];
    }

    /** opens the picker of a list's filter column (e.g. "account.name") */
    public static ListView openFilterF7(ListView list, String fieldName) {
        ListView[] picker = new ListView[1];
        act(list, () -> picker[0] = list.openFilterF7(fieldName));
        return picker[0];
    }

    /** a picker list returns its selected rows to its parent and closes */
    public static void returnSelection(ListView picker) {
        closeWith(picker, picker.getSelectedRows());
    }

    /** sets the values of a filter column of a list (e.g. "org.id" with ids) and re-runs the query */
    public static void setListFilter(ListView list, String fieldName, Object... values) {
        setListFilterCompare(list, fieldName, "67", values);
    }

    /** sets a filter column with a compare type (e.g. "org.name", "110", name) and re-runs the query */
    public static void setListFilterCompare(ListView list, String fieldName, String compareType, Object... values) {
        act(list, () -> list.setControlFilter(fieldName, compareType, new ArrayList<>(Arrays.asList(values))));
    }

    /** clicks the link of a list cell of the row with this primary key */
    public static void clickListLink(ListView list, String fieldName, Object pk) {
        act(list, () -> list.clickHyperLink(fieldName, pk));
    }

    /** clicks the link of a list cell of the row of this entry (a list whose rows are entry rows) */
    public static void clickListLink(ListView list, String fieldName, Object pk, Object entryPk) {
        act(list, () -> list.clickHyperLink(fieldName, pk, entryPk));
    }

    /** clicks the link of a cell of a list control embedded in a form (e.g. the batch logs of the progress form) */
    public static void clickEmbeddedListLink(FormView view, String controlKey, String fieldName, Object pk) {
        act(view, () -> view.clickEmbeddedListLink(controlKey, fieldName, pk));
    }

    /** the rows of a list control embedded in a form, from its last query */
    public static List<DynamicObject> embeddedRows(FormView view, String controlKey) {
        return view.getEmbeddedRows(controlKey);
    }

    /** clicks the link of an entry grid cell */
    public static void clickEntryLink(FormView view, String entryKey, String fieldName, int rowIndex) {
        act(view, () -> view.clickEntryLink(entryKey, fieldName, rowIndex));
    }

    /** answers the oldest waiting confirmation of the view */
    public static void answer(FormView view, MessageBoxResult result) {
        act(view, () -> view.answerConfirm(result));
    }

    /** answers the oldest waiting confirmation with Yes (OK) */
    public static void confirm(FormView view) {
        answer(view, MessageBoxResult.Yes);
    }

    /** answers the oldest waiting confirmation with Cancel */
    public static void cancel(FormView view) {
        answer(view, MessageBoxResult.Cancel);
    }

    /** closes a form (the parent's close callback receives what it returned, if anything) */
    public static void close(FormView view) {
        act(view, view::close);
    }

    /** returns data to the parent form and closes (the parent's closedCallBack receives it) */
    public static void closeWith(FormView view, Object returnData) {
        act(view, () -> {
            view.returnDataToParent(returnData);
            view.close();
        });
    }

    /** a custom event from the client */
    public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
        act(view, () -> view.customEvent(key, eventName, eventArgs));
    }

    /** one poll of the view's running progress bars; true while one still runs */
    public static boolean tickProgress(FormView view) {
        boolean[] running = new boolean[1];
        act(view, () -> running[0] = view.tickProgress());
        return running[0];
    }

    /** polls the view's progress bars until none runs, the view closes or the time is up; true when done */
    public static boolean waitProgress(FormView view, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (!tickProgress(view)) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** runs a scheduled task class with its parameters, as the scheduler would */
    public static void runTask(String taskClassName, Map<String, Object> params) throws Exception {
        boot();
        RequestContext.get().setTraceId(RequestContext.newTraceId());
        JobInfo job = new JobInfo();
        job.setName(taskClassName);
        job.setTaskClassname(taskClassName);
        job.setParams(params);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        JobClient.execute(job);
    }

    // ---- reading

    public static List<Message> messages(FormView view) {
        return view.getMessages();
    }

    /** the texts of the view's messages of one kind (tip, error, success, message, confirm, operation) */
    public static List<String> messages(FormView view, String kind) {
        List<String> texts = new ArrayList<>();
        for (Message message : view.getMessages()) {
            if (message.kind.equals(kind)) {
                texts.add(message.text);
            }
        }
        return texts;
    }

    /** the messages of every view opened since the last reset */
    public static List<Message> allMessages() {
        List<Message> all = new ArrayList<>();
        for (FormView view : Session.all()) {
            all.addAll(view.getMessages());
        }
        return all;
    }

    public static List<PendingConfirm> pendingConfirms(FormView view) {
        return view.getPendingConfirms();
    }

    /** the views still open, in opening order */
    public static List<FormView> opened() {
        return Session.open();
    }

    /** every view opened since the last reset */
    public static List<FormView> allOpened() {
        return Session.all();
    }

    /** the last view opened with this form id (a list: its entity id), open or closed; null when none */
    public static FormView lastOpened(String formId) {
        List<FormView> all = Session.all();
        for (int i = all.size() - 1; i >= 0; i--) {
            FormView view = all.get(i);
            if (formId.equals(view.getFormId()) || formId.equals(view.getEntityId())) {
                return view;
            }
        }
        return null;
    }

    public static List<FormView> children(FormView view) {
        return view.children();
    }

    public static Object value(FormView view, String key) {
        return view.getModel().getValue(key);
    }

    public static Object value(FormView view, String key, int rowIndex) {
        return view.getModel().getValue(key, rowIndex);
    }

    public static DynamicObject data(FormView view) {
        return view.getModel().getDataEntity();
    }

    public static List<DynamicObject> rows(ListView list) {
        return list.getRows();
    }

    /** runs a user action; a business exception is shown on the view as an error, as the client would */
    private static void act(FormView view, Runnable action) {
        // each user action is a new request with its own trace id, as the host's web layer gives it
        RequestContext.get().setTraceId(RequestContext.newTraceId());
        try {
            action.run();
        } catch (KDException e) {
            view.addMessage("error", e.getMessage());
        }
    }
}
