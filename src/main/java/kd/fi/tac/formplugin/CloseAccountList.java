/*
 * A list plugin for closing accounts that only shows finished books and adds a confirmation step
 * before reopening them. When any selected book has an initial balance in its current period,
 * itemClick asks first and confirmCallBack runs the "anticloseaccount" operation after a Yes.
 * Otherwise the operation starts at once. After closing or reopening, the list refreshes whatever
 * the result.
 */
package kd.fi.tac.formplugin;

import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账列表界面插件
 */
public class CloseAccountList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Added to the list's own filters, so books that are not finished never appear here.
        qFilters.add(new QFilter("finish", "=", Boolean.TRUE));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("anticloseaccount".equals(key)) {
            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Reads org, book type and current period for each selected book to look up balances
            // in tac_balance.
            DataSet books = QueryServiceHelper.queryDataSet("queryBooks", "tac_book", "org,booktype,curperiod",
                new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())}, "");

            boolean existBalance = false;
            // The first book with a current-period balance opens the prompt and ends the method;
            // the operation then waits for confirmCallBack.
            for (Row book : books) {
                QFilter filter = new QFilter("org", "=", book.getLong("org"));
                filter.and("booktype", "=", book.getLong("booktype"));
                filter.and("period", "=", book.getLong("curperiod"));
                existBalance = QueryServiceHelper.exists("tac_balance", new QFilter[] {filter});
                if (existBalance) {
                    this.getView().showConfirm(ResManager.loadKDString("反关账将自动删除当前期间往来余额，是否继续？",
                        "CloseAccountList_0", "fi-tac", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(key));
                    books.close();
                    return;
                }
            }
            books.close();
            // Always true here, because any balance found earlier has already returned from the
            // method.
            if (!existBalance) {
                this.getView().invokeOperation(key);
            }
        }
    }

    /**
     * Runs the operation only for a Yes on the prompt opened by itemClick; any other choice leaves
     * the books unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, event.getResult());
        if (isOK && "anticloseaccount".equals(key)) {
            this.getView().invokeOperation(key);
        }
    }

    /**
     * The refresh runs whether the operation succeeded or not, so the list always shows the
     * current finish state.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("closeaccount".equals(key) || "anticloseaccount".equals(key)) {
            this.getView().invokeOperation("refresh");
        }
    }

}
