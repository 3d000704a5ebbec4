/*
 * Collects accounting organizations and a book type in a dialog and returns them to the parent
 * page. afterCreateNewData preloads both fields from custom params. beforeF7Select narrows each
 * lookup: organizations to those that are authorized and have a book with a start period, and book
 * types to those of books held by the chosen organizations. Clicking btnok checks permission and
 * start periods again, then getBalance returns the values as strings and closes the dialog.
 */
package kd.fi.tac.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.OrgHelper;

public class GetBalanceEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Both lookups share this listener, and beforeF7Select tells them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册控件点击事件
        addClickListeners("btnok");
        // 组织
        final BasedataEdit orgF7 = (BasedataEdit)this.getView().getControl("org");
        orgF7.addBeforeF7SelectListener(this);
        // 账簿类型
        final BasedataEdit bookTypeF7 = (BasedataEdit)this.getView().getControl("booktype");
        bookTypeF7.addBeforeF7SelectListener(this);
    }

    /**
     * 获取组织、账簿类型自定义参数
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // org must be a JSON array of ids, such as "[101,102]", which fills the multi-select with
        // two organizations. booktype must be a decimal id string, because Long.valueOf throws
        // NumberFormatException on anything else.
        String org = (String) this.getView().getFormShowParameter().getCustomParam("org");
        String bookType = (String) this.getView().getFormShowParameter().getCustomParam("booktype");
        if (!StringUtils.isEmpty(org)) {
            List<Long> orgIds = SerializationUtils.fromJsonStringToList(org, Long.class);
            this.getModel().setValue("org", orgIds.toArray());
        }
        if (!StringUtils.isEmpty(bookType)) {
            this.getModel().setValue("booktype", Long.valueOf(bookType));
        }
    }

    @Override
    public void click(EventObject evt) {
        final String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // 当前用户拥有的有权限的核算组织
            List<Long> authorizedBankOrgIds = OrgHelper.getAuthorizedBankOrgIds("tac", "tac_balance", "47156aff000000ac");

            // 核算组织信息
            List<Long> orgIds = new ArrayList(2);
            DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("org");
            // Each multi-select row holds its organization in fbasedataid; empty rows are skipped,
            // and the first unauthorized organization aborts the whole confirmation and names that
            // organization.
            for (DynamicObject org : orgs) {
                DynamicObject baseDataObj = org.getDynamicObject("fbasedataid");
                if (baseDataObj == null) {
                    continue;
                }
                Long orgId = baseDataObj.getLong("id");
                if ((authorizedBankOrgIds != null) && (!authorizedBankOrgIds.contains(orgId))) {
                    String orgName = baseDataObj.getString("name");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户没有核算组织“%1$s”的往来余额新增权限。", "GetBalanceEdit_4", "fi-tac", new Object[0]), orgName));
                    return;
                }
                orgIds.add(orgId);
            }
            // Zero means every row was empty once the empty rows were skipped.
            if (orgIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "GetBalanceEdit_0", "fi-tac", new Object[0]));
                return;
            }

            // 账簿类型
            DynamicObject bookType = (DynamicObject)this.getModel().getValue("booktype");
            if (bookType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "GetBalanceEdit_1", "fi-tac", new Object[0]));
                return;
            }
            Long bookTypeId = bookType.getLong("id");

            // 条件判断：核算组织+账簿类型的账簿是否启用期间
            Map<Long, DynamicObject> bookMap = BookHelper.getHadSetPeriodBook(orgIds, bookTypeId);
            // The map is empty only when none of the chosen organization and book type pairs has a
            // book with a start period. If at least one does, all chosen organizations are still
            // returned.
            if (bookMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选核算组织+账簿类型的往来账簿均没有启用期间，请先维护启用期间。", "GetBalanceEdit_2", "fi-tac", new Object[0]));
                return;
            }
            getBalance(orgIds, bookTypeId, bookMap);
        }
    }

    /**
     * 将所选核算组织、账簿类型返回给父页面并关闭当前页面
     * @param orgIds：核算组织
     * @param bookTypeId：账簿类型
     * @param bookMap：账簿信息
     */
    public void getBalance(List<Long> orgIds, Long bookTypeId, Map<Long, DynamicObject> bookMap) {
        // 将核算组织、账簿类型参数返回给列表，由列表去更新列表视图信息
        Map<String, String> returnData = new HashMap(8);
        // For example, organizations 101 and 102 with book type 7 return
        // {"org":"101,102","booktype":"7"}.
        String orgIdStr = orgIds.stream().map(Object::toString).collect(Collectors.joining(","));
        returnData.put("org", orgIdStr);
        returnData.put("booktype", bookTypeId.toString());
        // Data is handed to the parent before closing so that the parent's close callback receives
        // it.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * F7过滤
     *  1.核算组织是有往来余额权限的组织，且其账簿设置有启用期间
     *  2.账簿类型基于核算组织过滤
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if ("org".equals(key)) {
            // 当前用户拥有的有权限的核算组织
            List<Long> authorizedBankOrgIds = OrgHelper.getAuthorizedBankOrgIds("tac", "tac_balance", "47156aff000000ac");
            // 没有往来余额权限，则不允许录入核算组织
            if (authorizedBankOrgIds == null || authorizedBankOrgIds.size() == 0) {
                // "1!=1" matches no rows, so the lookup opens empty when the user has no
                // authorized organization.
                showParameter.getListFilterParameter().setFilter(QFilter.of("1!=1", new Object[0]));
            } else {
                List<Long> orgIds = new ArrayList(2);
                // Organizations come from tac_book records whose startperiod is not 0. An
                // organization with several such books appears more than once, which does not
                // change the in filter.
                Map<Object, DynamicObject> bookMap = BusinessDataServiceHelper.loadFromCache("tac_book", "org", new QFilter[] { new QFilter("org", "in", authorizedBankOrgIds), new QFilter("startperiod", "!=", Long.valueOf(0L)) });
                for (DynamicObject book : bookMap.values()) {
                    Long orgId = book.getLong("org.id");
                    orgIds.add(orgId);
                }
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgIds));
            }
        }
        if ("booktype".equals(key)) {
            // 获取核算组织id
            List<Long> orgIds = new ArrayList(2);
            DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("org");
            for (DynamicObject org : orgs) {
                DynamicObject baseDataObj = org.getDynamicObject("fbasedataid");
                if (baseDataObj == null) {
                    continue;
                }
                Long orgId = baseDataObj.getLong("id");
                orgIds.add(orgId);
            }
            if (orgIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "GetBalanceEdit_3", "fi-tac", new Object[0]));
                // Book types are derived from the chosen organizations, so the lookup is cancelled
                // until at least one is chosen.
                event.setCancel(true);
                return;
            }

            // 获取账簿信息
            List<Long> bookTypeIds = new ArrayList(2);
            // Unlike the org lookup, this ignores start periods; any book of a chosen organization
            // contributes its type.
            Map<Object, DynamicObject> bookMap = BusinessDataServiceHelper.loadFromCache("tac_book", "booktype", new QFilter[] { new QFilter("org", "in", orgIds.toArray()) });
            for (DynamicObject book : bookMap.values()) {
                Long bookTypeId = book.getLong("booktype.id");
                bookTypeIds.add(bookTypeId);
            }
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", bookTypeIds));
        }
    }
}
