/*
 * Drives the manual verification (write-off) form, which matches receivable and payable business
 * records (tac_bizrecord) in a main grid against those in an auxiliary grid. On bind, both filter
 * grids are set up from the user's default scheme or from built-in defaults, and a default
 * organization and book type are picked. Querying runs commonValidate, then fillGrid for each
 * side, which calls getBillDataRows and getQueryFilter. Verifying runs verifyValidate, may show a
 * confirmation dialog, then calls verify, which starts ManualVerifyService on a thread pool; the
 * progress dialog's close callback reloads both grids. The steps share state through page cache
 * keys "schemestr_tag", "curamtbase" and "viewcurrent", and a per-user "next hide" setting.
 */
package kd.fi.tac.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.tac.business.verify.ManualVerifyService;
import kd.fi.tac.common.consts.ManualVerifyConsts;
import kd.fi.tac.common.enums.SrcTypeEnum;
import kd.fi.tac.common.enums.VerifyRelationEnum;
import kd.fi.tac.common.helper.BeforeF7SelectHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.ManualVerifyFilterSchemeHelper;
import kd.fi.tac.common.helper.OrgHelper;
import kd.fi.tac.common.helper.VerifyServiceHelper;
import kd.fi.tac.common.pojo.VerifySchemeVO;
import kd.fi.tac.common.utils.CommonUtils;
import kd.fi.tac.common.utils.QueryUtil;

/**
 * 手工核销
 */
public class ManualVerifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(ManualVerifyPlugin.class);

    /**
     * User setting key. It holds "1" when the user chose to skip the unequal-amount confirmation.
     * getManualVerifyNextHide reads it, closedCallBack writes it from the dialog's checkbox, and
     * the shortcut in customEvent resets it to "0".
     */
    private static final String TAC_MANUALVERIFYNEXTHIDE = "tac_manualVerifyNextHide";

    /**
     * Wires the query and scheme buttons, the toolbar, F7 filtering on org, booktype and account,
     * source-bill hyperlinks and row clicks on both entry grids.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 查询/过滤器方案事件
        this.addClickListeners("btnquery", "addscheme", "savescheme", "deletescheme", "setdefault", "canceldefault");
        this.addItemClickListeners("toolbarap");
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit booktypeEdit = this.getControl("booktype");
        booktypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit accountEdit = this.getControl("accountvalue");
        accountEdit.addBeforeF7SelectListener(this);
        EntryGrid mainGrid = this.getControl("mainbill");
        mainGrid.addHyperClickListener(this);
        // A row click can change the selection, so the selected-row total label is recomputed on
        // each click. The main grid passes its plain keys; the auxiliary grid below passes the
        // "_asst" variants.
        mainGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                EntryGrid entryGrid = (EntryGrid) evt.getSource();
                calCurSettleAmt(entryGrid, "summary_main", "currency", "curamt");
            }
        });
        EntryGrid asstGrid = this.getControl("asstbill");
        asstGrid.addHyperClickListener(this);
        asstGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                EntryGrid entryGrid = (EntryGrid) evt.getSource();
                calCurSettleAmt(entryGrid, "summary_asst", "currency_asst", "curamt_asst");
            }
        });
    }

    /**
     * Narrows each lookup before it opens. Org is limited to the organizations the user is
     * authorized for under the query permission item. Booktype needs an org, and account needs
     * both org and booktype; when a prerequisite is empty the lookup is cancelled with a tip
     * instead of opening unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        BeforeF7SelectHelper helper = new BeforeF7SelectHelper(beforeF7SelectEvent, true);
        if ("org".equals(key)) {
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds(
                    "tac", "tac_manualverify", "47150e89000000ac");
            helper.setOrgFilter(new QFilter("id", "in", orgIds));
        }
        // org and booktype are read once and reused by the later branches. The booktype filter
        // depends on org, and the account filter depends on both.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if ("booktype".equals(key)) {
            if (CommonUtils.isEmpty(org)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "ManualVerifyPlugin_1", "fi-tac", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                helper.setBookTypeFilter(org.getLong("id"), null);
            }
        }
        DynamicObject booktype = (DynamicObject) this.getModel().getValue("booktype");
        if ("accountvalue".equals(key)) {
            if (CommonUtils.isEmpty(org) || CommonUtils.isEmpty(booktype)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织和账簿类型。",
                        "ManualVerifyPlugin_0", "fi-tac", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                helper.setAccountFilter(org.getLong("id"), booktype.getLong("id"), null);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //参照查看单据
        if ("srcbillno".equals(evt.getFieldName())) {
            // The main grid's link field is srcbillno and the auxiliary one is srcbillno_asst;
            // both delegate with a side flag and the clicked row index.
            billHyperClick(true, evt.getRowIndex());
        }
        if ("srcbillno_asst".equals(evt.getFieldName())) {
            billHyperClick(false, evt.getRowIndex());
        }
    }

    /**
     * 跳转查看业务单据/凭证/EPM凭证池单据
     *
     * @param isMian     是否主方列表
     * @param index 超链接的行号
     */
    private void billHyperClick(boolean isMian, int index) {
        // 当前超链接按钮所属分录行数据
        String billKey = isMian ? "mainbill" : "asstbill";
        // Reads the clicked row from the grid chosen by the side flag. Every field key after this
        // point takes the "_asst" suffix when the auxiliary side was clicked.
        DynamicObject row = (DynamicObject) this.getModel().getEntryRowEntity(billKey, index);
        String srctype = row.getString(isMian ? "srctype" : "srctype_asst");
        List<String> canShowBillSrcTypes = SrcTypeEnum.getCanShowBill();
        // Only source types returned by SrcTypeEnum.getCanShowBill can be opened. An empty source
        // type is rejected the same way.
        if (CommonUtils.isEmpty(srctype) || !canShowBillSrcTypes.contains(srctype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据源类型为业务单据、凭证、EPM凭证池的单据。",
                    "ManualVerifyPlugin_27", "fi-tac", new Object[0]));
            return;
        }

        DynamicObject srcbillentity = row.getDynamicObject(isMian ? "srcbillentity" : "srcbillentity_asst");
        String srcBillId = row.getString(isMian ? "srcbillid" : "srcbillid_asst");
        // Both the source entity and its id are needed to build the form parameter. If either is
        // missing the row is treated as stale and the user is asked to refresh.
        if (srcbillentity == null || CommonUtils.isEmpty(srcBillId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("数据已不存在，请刷新后再试。", "ManualVerifyPlugin_28", "fi-tac", new Object[0]));
            return;
        }

        // Opens the source bill in view status on a new main tab. The form id is the source
        // entity's "number" and the primary key is the stored source bill id.
        BillShowParameter param = new BillShowParameter();
        param.setFormId(srcbillentity.getString("number"));
        param.setPkId(srcBillId);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Runs before data is bound. It resets both filter grids to tac_bizrecord, then either applies
     * the user's default scheme or picks a starting organization. The scheme string is cached
     * under "schemestr_tag" so that afterBindData can fill the filter grids from it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 未核销余额筛选过滤条件初始化
        initFilterGrid("mainfiltergrid", "tac_bizrecord");
        initFilterGrid("asstfiltergrid", "tac_bizrecord");

        //过滤方案方式显示和默认值
        ManualVerifyFilterSchemeHelper filterSchemeHelper = new ManualVerifyFilterSchemeHelper(this.getView());
        DynamicObject defaultScheme = filterSchemeHelper.queryDefaultScheme();
        if (defaultScheme != null) {
            //设置个人默认方案
            filterSchemeHelper.fillCommonByScheme(defaultScheme);
            //方案数据
            this.getPageCache().put("schemestr_tag", defaultScheme.getString("schemestr_tag"));
        } else {
            //获取当前组织
            long orgId = RequestContext.get().getOrgId();
            //有权限的组织
            List<Long> authorizedOrgIds = OrgHelper.getAuthorizedBankOrgIds(
                    "tac", "tac_manualverify", "47150e89000000ac", true);
            // Falls back when the request's current organization is not among the authorized ones.
            // Example: authorized [5, 9] with current org 3 gives 5. An empty list gives 0, which
            // leaves org and booktype unset.
            if (!authorizedOrgIds.contains(orgId)) {
                //取有权限的第一个组织
                orgId = authorizedOrgIds.size() > 0 ? authorizedOrgIds.get(0) : 0L;
            }
            if (orgId != 0L) {
                getModel().setValue("org", orgId);
                // The book type defaults to the one BookHelper reports for the chosen
                // organization.
                getModel().setValue("booktype", BookHelper.getBookTypeId(true, orgId));
            }
        }
    }

    /**
     * Clears any existing filter rows so the grid starts empty, then binds it to the entity's
     * fields. A missing entity throws KDException, which aborts page initialization.
     */
    private void initFilterGrid(String controlName, String entityNumber) {
        FilterGrid filterGrid = this.getControl(controlName);
        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (entityType == null) {
            throw new KDException(BosErrorCode.metaNotFound, ResManager.loadKDString("实体对象为空，页面初始化失败。",
                    "ManualVerifyPlugin_2", "fi-tac", new Object[0]));
        }
        filterGrid.setEntityNumber(entityType.getName());
    }

    /**
     * Registers the keyboard shortcut, hides the "view current" button until a verification
     * succeeds, and fills the filter grids. Without a cached scheme it uses defaults and shows
     * only add and save. With a scheme it hides "set default", because the loaded scheme already
     * is the default.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.setShortCuts();

        // 是否核销完成
        getView().setVisible(false, "viewcurrent");

        // 查询/过滤器方案事件
        ManualVerifyFilterSchemeHelper filterSchemeHelper = new ManualVerifyFilterSchemeHelper(this.getView());
        String schemeStr = this.getPageCache().get("schemestr_tag");
        if (CommonUtils.isEmpty(schemeStr)) {
            setDefaultFilterValue();
            getView().setVisible(false, "deletescheme", "setdefault", "canceldefault");
        } else {
            filterSchemeHelper.fillFilterGridByScheme(schemeStr);
            getView().setVisible(false, "setdefault");
            getView().setVisible(true, "deletescheme", "canceldefault");
        }
        // 重新设置基础数据字段起始日期最小值
        setMinDate();
        // 主方币别合计金额
        this.getView().setVisible(false, "summary_main");
        // 辅方币别合计金额
        this.getView().setVisible(false, "summary_asst");
    }

    /**
     * Overwrites both filter grids, discarding whatever conditions the user entered. It is called
     * on first bind without a scheme, on a relation change, and on adding or deleting a scheme.
     */
    private void setDefaultFilterValue() {
        // 未核销余额筛选过滤条件初始化
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        // 构建默认的主方过滤条件
        FilterCondition mainFilter = getDefaultFilter(true);
        mainFilterGrid.SetValue(mainFilter);

        FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
        // 构建默认的辅方过滤条件
        FilterCondition asstFilter = getDefaultFilter(false);
        asstFilterGrid.SetValue(asstFilter);
    }

    /**
     * Builds a bookdate row with an empty value on both sides. Under the DIFF relation it also
     * adds an unverifyamt row compared with "0", using compare code "21" for the main side and
     * "36" for the auxiliary side. reload later checks the two grids together through
     * VerifyServiceHelper.checkFilterGridError under the same relation.
     */
    private FilterCondition getDefaultFilter(boolean isMian) {
        FilterCondition fc = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<>();
        SimpleFilterRow bizDateRow = new SimpleFilterRow();
        bizDateRow.setCompareType("63");
        bizDateRow.setFieldName("bookdate");
        bizDateRow.setLogic("0");
        List<FilterValue> dateValues = new ArrayList<>();
        FilterValue dateValue = new FilterValue();
        dateValue.setValue("");
        dateValues.add(dateValue);
        bizDateRow.setValue(dateValues);
        rows.add(bizDateRow);
        // The condition keeps a reference to this same list, so the unverifyamt row added later in
        // the DIFF branch still ends up in the returned condition.
        fc.setFilterRow(rows);

        String relation = (String) this.getModel().getValue("relation");
        if (VerifyRelationEnum.DIFF.getValue().equals(relation)) {
            SimpleFilterRow unVerifyAmtRow = new SimpleFilterRow();
            unVerifyAmtRow.setFieldName("unverifyamt");
            unVerifyAmtRow.setLogic("0");
            List<FilterValue> amtValues = new ArrayList<>();
            FilterValue amtValue = new FilterValue();
            amtValue.setValue("0");
            amtValues.add(amtValue);
            unVerifyAmtRow.setValue(amtValues);
            rows.add(unVerifyAmtRow);
            if (isMian) {
                unVerifyAmtRow.setCompareType("21");
            } else {
                unVerifyAmtRow.setCompareType("36");
            }
        }
        return fc;
    }

    /**
     * 设置核算组织、账簿类型字段修改起始日期最小值
     */
    private void setMinDate() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject booktype = (DynamicObject) this.getModel().getValue("booktype");
        if (CommonUtils.isEmpty(org) || CommonUtils.isEmpty(booktype)) {
            return;
        }
        Date beginDate = BookHelper.getCurPeriodBeginDate(true, org.getLong("id"), booktype.getLong("id"));
        if (beginDate != null) {
            DateTimeEdit date = (DateTimeEdit) this.getView().getControl("date");
            date.setMinDate(beginDate);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // The first change entry gives the row index. It matters only for the entry fields curamt
        // and curamt_asst; for header fields it is not used.
        int currentIndex = changeData[0].getRowIndex();
        switch (key) {
            // Clearing org also clears booktype. Otherwise the org's default book type is set only
            // when it differs, which fires the booktype case below (clear account and date, reset
            // the minimum date). When the book type is unchanged no event fires, so setMinDate is
            // called directly.
            case "org":
                DynamicObject org = (DynamicObject) changeData[0].getNewValue();
                if (CommonUtils.isEmpty(org)) {
                    getModel().setValue("booktype", null);
                } else {
                    long bookTypeId = BookHelper.getBookTypeId(true, org.getLong("id"));
                    DynamicObject booktype = (DynamicObject) this.getModel().getValue("booktype");
                    if (CommonUtils.isEmpty(booktype) || booktype.getLong("id") != bookTypeId) {
                        getModel().setValue("booktype", bookTypeId);
                    } else {
                        setMinDate();
                    }
                }
                // Account and date always depend on the organization, so they are cleared on every
                // org change, including one that keeps the book type.
                getModel().setValue("accountvalue", null);
                getModel().setValue("date", null);
                break;
            case "booktype":
                getModel().setValue("accountvalue", null);
                getModel().setValue("date", null);
                setMinDate();
                break;
            case "relation":
                // The default filter depends on the relation (DIFF adds unverifyamt rows), so both
                // grids are rebuilt.
                setDefaultFilterValue();
                break;

            case "scheme":
                ManualVerifyFilterSchemeHelper filterSchemeHelper = new ManualVerifyFilterSchemeHelper(this.getView());
                // Loading the chosen scheme into the header and filter grids is delegated to
                // ManualVerifyFilterSchemeHelper.
                filterSchemeHelper.schemeChanged((DynamicObject) e.getChangeSet()[0].getNewValue());
                break;

            case "curamt":
                BigDecimal unAmt = (BigDecimal) this.getModel().getValue("unverifyamt", currentIndex);
                // The edited amount is checked against the row's unverified amount. On success the
                // base-currency amount and the main selection total are recomputed. On failure
                // verifyCurAmt has already restored the old value, so nothing else is
                // recalculated.
                if (verifyCurAmt("curamt", (BigDecimal) changeData[0].getOldValue(), unAmt, currentIndex)) {
                    calCurAmtBase(currentIndex, true);
                    // 主方币别合计金额
                    EntryGrid entryGrid = this.getControl("mainbill");
                    calCurSettleAmt(entryGrid, "summary_main", "currency", "curamt");
                }
                break;

            case "curamt_asst":
                BigDecimal unAmt_ASST = (BigDecimal) this.getModel().getValue("unverifyamt_asst", currentIndex);
                // Same flow as the main side, using the "_asst" fields and the auxiliary summary
                // label.
                if (verifyCurAmt("curamt_asst", (BigDecimal) changeData[0].getOldValue(), unAmt_ASST, currentIndex)) {
                    calCurAmtBase(currentIndex, false);
                    // 辅方币别合计金额
                    EntryGrid entryGrid = this.getControl("asstbill");
                    calCurSettleAmt(entryGrid, "summary_asst", "currency_asst", "curamt_asst");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验输入的本次核销金额是否合法
     *
     * @param curamtKey
     * @param oldCurAmt
     * @param unAmt
     * @param currentIndex
     * @return true 合法 false 非法
     */
    private boolean verifyCurAmt(String curamtKey, BigDecimal oldCurAmt, BigDecimal unAmt, int currentIndex) {
        BigDecimal curAmt = (BigDecimal) this.getModel().getValue(curamtKey, currentIndex);
        if (curAmt.compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue(curamtKey, oldCurAmt, currentIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("本次核销金额不允许为0，请修改。", "ManualVerifyPlugin_3", "fi-tac", new Object[0]));
            return false;
        }
        if (curAmt.abs().compareTo(unAmt.abs()) > 0) {
            this.getModel().setValue(curamtKey, oldCurAmt, currentIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("输入的本次核销金额绝对值不能大于未核销金额绝对值。", "ManualVerifyPlugin_4", "fi-tac", new Object[0]));
            return false;
        }
        if (curAmt.multiply(unAmt).compareTo(BigDecimal.ZERO) < 0) {
            this.getModel().setValue(curamtKey, oldCurAmt, currentIndex);
            this.getView().showTipNotification(
                    ResManager.loadKDString("输入的本次核销金额方向不能改变。", "ManualVerifyPlugin_5", "fi-tac", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * If the current amount equals the full unverified amount, the stored unverifyamtbase is kept
     * as is. Otherwise it is recomputed from the row's rate and rounded half-up to the base
     * currency's amtprecision. Quotation "0" multiplies and any other value divides. Example:
     * amount 50, rate 6.5, precision 2 gives 325.00 when multiplying and 7.69 when dividing.
     */
    private void calCurAmtBase(int currentIndex, boolean isMian) {
        BigDecimal unAmt = (BigDecimal) this.getModel().getValue(isMian ? "unverifyamt" : "unverifyamt_asst", currentIndex);
        BigDecimal curAmtBase = (BigDecimal) this.getModel().getValue(
                isMian ? "unverifyamtbase" : "unverifyamtbase_asst", currentIndex);
        BigDecimal curAmt = (BigDecimal) this.getModel().getValue(isMian ? "curamt" : "curamt_asst", currentIndex);
        if (curAmt.compareTo(unAmt) != 0) {
            String quotation = (String) this.getModel().getValue(isMian ? "quotation" : "quotation_asst", currentIndex);
            BigDecimal rate = (BigDecimal) this.getModel().getValue(
                    isMian ? "exchangerate" : "exchangerate_asst", currentIndex);
            DynamicObject basecurrency = (DynamicObject) this.getModel().getValue(
                    isMian ? "basecurrency" : "basecurrency_asst", currentIndex);
            int amtprecision = basecurrency.getInt("amtprecision");
            if ("0".equals(quotation)) {
                curAmtBase = curAmt.multiply(rate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
            } else {
                curAmtBase = curAmt.divide(rate, amtprecision, BigDecimal.ROUND_HALF_UP);
            }
        }
        this.getModel().setValue(isMian ? "curamtbase" : "curamtbase_asst", curAmtBase, currentIndex);
    }

    /**
     * A new page opens with the query panel expanded and the toolbar and grid panels hidden;
     * reload reverses both after a successful query.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Container queryPanel = this.getControl("querypanel");
        queryPanel.setCollapse(false);
        getView().setVisible(Boolean.FALSE, "toolbarpanel", "gridpanel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if ("btnquery".equals(key)) {
            this.reload();
        }
        // Scheme buttons are recognized through ManualVerifyConsts.schemeKeys; the actual storage
        // work is done by ManualVerifyFilterSchemeHelper.
        if (Arrays.asList(ManualVerifyConsts.schemeKeys).contains(key)) {
            ManualVerifyFilterSchemeHelper filterSchemeHelper = new ManualVerifyFilterSchemeHelper(this.getView());
            switch (key) {
                case "addscheme":
                    // Adding a scheme clears the selected scheme and its name and resets both
                    // filter grids to the defaults.
                    getModel().setValue("scheme", null);
                    getModel().setValue("schemename", null);
                    setDefaultFilterValue();
                    break;
                case "savescheme":
                    filterSchemeHelper.saveScheme();
                    break;
                case "deletescheme":
                    filterSchemeHelper.deleteScheme();
                    // After deletion the filter grids are reset, so conditions from the deleted
                    // scheme do not linger.
                    setDefaultFilterValue();
                    break;
                case "setdefault":
                    filterSchemeHelper.setDefaultScheme();
                    break;
                case "canceldefault":
                    filterSchemeHelper.cancelDefaultScheme();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared checks for querying and verifying: org and booktype are set, the org's enable flag is
     * not "0", the user holds the permission item chosen by isQuery, and the organization has a
     * book for that book type. Each failure shows a tip and returns false.
     */
    private boolean commonValidate(boolean isQuery) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject booktype = (DynamicObject) this.getModel().getValue("booktype");
        if (org == null || booktype == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织和账簿类型。",
                    "ManualVerifyPlugin_0", "fi-tac", new Object[0]));
            return false;
        }
        if ("0".equals(org.getString("enable"))) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织“%s”已禁用，请检查。",
                    "ManualVerifyPlugin_6", "fi-tac", new Object[]{org.getString("name")}));
            return false;
        }
        String permItemId = isQuery ? "47150e89000000ac" : "/O6=C3IJCQI8";
        int res = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), "DIM_ORG", org.getLong("id"),
                "tac", "tac_manualverify", permItemId);
        // A result of 0 means denied. For a query, both grids are emptied so rows from an earlier
        // query are not left on screen.
        if (res == 0) {
            if (isQuery) {
                getModel().deleteEntryData("mainbill");
                getModel().deleteEntryData("asstbill");
                getView().showTipNotification(
                        ResManager.loadKDString("无手工核销的查询权限，查询失败。", "ManualVerifyPlugin_7", "fi-tac", new Object[0]));
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("您没有手工核销的核销功能权限，请联系管理员。", "ManualVerifyPlugin_11", "fi-tac", new Object[0]));
            }
            return false;
        }
        DynamicObject book = BookHelper.getBook(true, org.getLong("id"), booktype.getLong("id"));
        if (CommonUtils.isEmpty(book)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”对应的往来账簿未启用，请先结束初始化。", "ManualVerifyPlugin_8",
                            "fi-tac", new Object[0]), org.getString("name"), booktype.getString("name")));
            return false;
        }
        return true;
    }

    /**
     * 刷新数据
     */
    private void reload() {
        if (!commonValidate(true)) {
            return;
        }

        String relation = (String) this.getModel().getValue("relation");
        if (VerifyRelationEnum.DIFF.getValue().equals(relation)) {
            FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
            FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
            boolean error = VerifyServiceHelper.checkFilterGridError(mainFilterGrid, asstFilterGrid);
            if (error) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "主辅方信息中的未核销金额需满足一正一负对应关系，请修改。",
                        "ManualVerifyPlugin_9", "fi-tac", new Object[0]));
                return;
            }
        }

        Container queryPanel = this.getControl("querypanel");
        queryPanel.setCollapse(true);
        getView().setVisible(Boolean.TRUE, "toolbarpanel", "gridpanel");
        setMinDate();
        fillGrid(true);
        fillGrid(false);
    }

    /**
     * Rebuilds one grid from tac_bizrecord. Columns are derived from the grid's own field edits.
     * Only keys that exist on tac_bizrecord go into the query selector, while curamt* columns are
     * added to the setter only and are filled by the two amounts getBillDataRows appends.
     */
    private void fillGrid(boolean isMian) {
        logger.info("---fillGrid.begin---isMian:" + isMian);
        String billKey = isMian ? "mainbill" : "asstbill";
        this.getModel().deleteEntryData(billKey);
        TableValueSetter vs = new TableValueSetter();
        List<String> fields = new ArrayList<>(64);
        MainEntityType bizDT = MetadataServiceHelper.getDataEntityType("tac_bizrecord");
        EntryGrid entryGrid = this.getControl(billKey);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit field : fieldEdits) {
            String fieldKey = field.getKey();
            if (!isMian) {
                // Auxiliary keys end in "_asst", which is five characters long, so removing them
                // gives the tac_bizrecord property. Example: "billno_asst" becomes "billno".
                fieldKey = fieldKey.substring(0, fieldKey.length() - 5);
            }
            DynamicProperty dynamicProperty = bizDT.getProperty(fieldKey);
            if (dynamicProperty != null) {
                vs.addField(field.getKey());
                fields.add(fieldKey);
            } else if (fieldKey.startsWith("curamt")){
                vs.addField(field.getKey());
            }
        }
        logger.info("---fillGrid.processData.begin---");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit wrap the bulk row creation. A KDBizException from the batch-size
        // check is shown as a tip; no rows were added before it, so the grid is left empty.
        // endInit still runs because the exception is caught here.
        model.beginInit();
        try {
            List<Object[]> rows = getBillDataRows(fields, isMian);
            for (Object[] row : rows) {
                vs.addRow(row);
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
        model.batchCreateNewEntryRow(billKey, vs);
        model.endInit();
        logger.info("---fillGrid.processData.end---");
        // The rows were created in init mode, so the grid has to be pushed to the client
        // explicitly.
        getView().updateView(billKey);
        Container billPanel = this.getControl(isMian ? "adv_mainbill" : "adv_asstbill");
        billPanel.setCollapse(false);
        logger.info("---fillGrid.updateView.end---");
    }

    /**
     * Turns the filter grid's current conditions into a QFilter against the grid's bound entity.
     * The view's time and user services are passed to the FilterBuilder.
     */
    private QFilter getFilterGridValue(String key) {
        FilterGrid filterGrid = (FilterGrid) getControl(key);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.setTimeService((ITimeService)getView().getService(ITimeService.class));
        filterBuilder.setUserService((IUserService) this.getView().getService(IUserService.class));
        filterBuilder.buildFilter(false);
        QFilter filter = filterBuilder.getQFilter();
        return filter;
    }

    /**
     * The same filter is used for the grid query and is also handed to ManualVerifyService in
     * verify. Records qualify when they have an account and a blank adjustclassify, or
     * adjustclassify 'OTHER', and a non-zero unverified amount.
     */
    private QFilter getQueryFilter(boolean isMian) {
        // 固定过滤条件及表间关系
        QFilter filter = QFilter.of("(account != 0 and adjustclassify == ' ') or (adjustclassify == 'OTHER')");
        filter.and("unverifyamt", "!=", BigDecimal.ZERO);
        // 核算组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!CommonUtils.isEmpty(org)) {
            filter.and("org", "=", org.getLong("id"));
        }
        // 账簿类型
        DynamicObject booktype = (DynamicObject) this.getModel().getValue("booktype");
        if (!CommonUtils.isEmpty(booktype)) {
            filter.and("booktype", "=", booktype.getLong("id"));
        }
        // 科目
        DynamicObject accountvalue = (DynamicObject) this.getModel().getValue("accountvalue");
        if (!CommonUtils.isEmpty(accountvalue)) {
            // The account is matched on masterid instead of the selected account's own id.
            filter.and("account.masterid", "=", accountvalue.getLong("masterid"));
        }
        QFilter gridFilter = getFilterGridValue(isMian ? "mainfiltergrid" : "asstfiltergrid");
        if (!CommonUtils.isEmpty(gridFilter )) {
            filter.and(gridFilter );
        }
        return filter;
    }


    /**
     * Queries in two passes. The first pass reads ids only, so the count can be checked against
     * the verify batch size; exceeding it throws KDBizException. The second pass loads the
     * selected fields for those ids, reapplies the filter and sorts by bizdate ascending. Each row
     * is the selector values followed by unverifyamt and unverifyamtbase.
     */
    private List<Object[]> getBillDataRows(List<String> selector, boolean isMian) {
        List<Object[]> dataRows = new ArrayList<>();

        QFilter queryFilter = this.getQueryFilter(isMian);

        logger.info("---manualVerifyQuery tac_bizrecord -" + String.join(",", selector) + "-" + queryFilter);
        DataSet totalDataSet = QueryServiceHelper.queryDataSet("manualVerifyQuery-id", "tac_bizrecord", "id",
                queryFilter.toArray(), "id");

        if (totalDataSet.isEmpty()) {
            totalDataSet.close();
            return dataRows;
        }

        List<Long> billIdSet = new ArrayList<>(16);
        int count = 0;
        Iterator<Row> iterator = totalDataSet.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next().getLong("id");
            billIdSet.add(id);
            count++;
        }
        totalDataSet.close();
        int batchsize = VerifyServiceHelper.getVerifyBatchSize();
        // Example: with a batch size of 5000, 5001 matching ids throw before any field data is
        // loaded, and the message names the entity's display name and the limit.
        if (count > batchsize) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tac_bizrecord");
            throw new KDBizException(new ErrorCode("MANUALVERIFY_QUERY",
                    String.format(ResManager.loadKDString("[%1$s]查询的单据分录数量超过了设置的最大值%2$s。", "ManualVerifyPlugin_10",
                            "fi-tac", new Object[0]), dataEntityType.getDisplayName(), batchsize)));
        }

        DataSet dataSet = QueryUtil.getDataSetByBillId("tac_bizrecord", String.join(",", selector), billIdSet, "bizdate ASC",
                Collections.singletonList(queryFilter));
        for (Row row : dataSet) {
            BigDecimal enableAmt = row.getBigDecimal("unverifyamt");
            // Records whose unverified amount reads as zero in the second pass are dropped.
            if (enableAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            List<Object> rowObj = new ArrayList<>(selector.size());
            for (String field : selector) {
                rowObj.add(row.get(field));
            }

            rowObj.add(enableAmt);
            rowObj.add(row.getBigDecimal("unverifyamtbase"));
            if (!CommonUtils.isEmpty(rowObj)) {
                dataRows.add(rowObj.toArray());
            }
        }

        dataSet.close();
        logger.info("---manualVerifyQuery tac_bizrecord dataRows");
        return dataRows;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // "refresh" re-runs the full query, the same as the query button.
        if ("refresh".equals(key)) {
            reload();
        }

        if ("verify".equals(key)) {
            logger.info("---verifyValidate.begin---");
            // verifyValidate returns false both on errors and when it opens the confirmation
            // dialog. In the dialog case, verify is called later from closedCallBack.
            if (verifyValidate()) {
                verify();
            }
        }
        // Opens the verification record list for the last run, using the parameters verify cached
        // under "viewcurrent". It also requires query permission on tac_bizverifyrecord for the
        // selected organization.
        if ("viewcurrent".equals(key)) {
            String viewcurrent = getPageCache().get("viewcurrent");
            if (!CommonUtils.isEmpty(viewcurrent)) {
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织和账簿类型。",
                            "ManualVerifyPlugin_0", "fi-tac", new Object[0]));
                    return;
                }

                int res = PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(), "DIM_ORG", org.getLong("id"),
                        "tac", "tac_bizverifyrecord", "47150e89000000ac");
                if (res == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无业务核销记录的查询权限。",
                            "VerifyLogEdit_2", "fi-tac", new Object[0]));
                    return;
                }
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId("tac_bizverifyrecord");
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The cached JSON holds org, booktype, verifydate and verifylogentryid. These
                // become custom parameters of the list.
                Map<String,Object> value = SerializationUtils.fromJsonString(viewcurrent, Map.class);
                lsp.setCustomParams(value);
                getView().showForm(lsp);
            }
        }
    }

    /**
     * Checks run in this order: common checks with the verify permission, selections on both
     * sides, the size of the cross product, the verify date against the current period, per-side
     * direction, currency, bookdate and account, overlapping records, the SAME-relation direction,
     * the currency rule and the amount-equality confirmation. Only full success returns true.
     */
    private boolean verifyValidate() {
        if (!commonValidate(false)) {
            return false;
        }

        EntryGrid mainEntryGrid = (EntryGrid) getControl("mainbill");
        Set<Integer> mainSelectRows = Arrays.stream(mainEntryGrid.getSelectRows()).boxed().collect(Collectors.toSet());
        EntryGrid asstEntryGrid = (EntryGrid) getControl("asstbill");
        Set<Integer> asstSelectRows = Arrays.stream(asstEntryGrid.getSelectRows()).boxed().collect(Collectors.toSet());
        if (mainSelectRows.size() == 0 || asstSelectRows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择主方和辅方需要执行核销的数据。", "ManualVerifyPlugin_12", "fi-tac", new Object[0]));
            return false;
        }

        // The product of the two selection counts is limited to 100000. Example: 400 main rows ×
        // 300 auxiliary rows = 120000 is rejected.
        if (mainSelectRows.size() * asstSelectRows.size() > 100000) {
            this.getView().showTipNotification(ResManager.loadKDString("核销失败：核销后将生成超过十万的核销记录分录数据（分录数据统计为主方单据数*辅方单据数），请对主辅方勾选的单据分批进行核销。",
                    "ManualVerifyPlugin_31", "fi-tac", new Object[0]));
            return false;
        }

        // 记账日期（核销日期）应大于等于往来账簿中的当前期间第一天。
        Date date = (Date)getModel().getValue("date");
        if (!CommonUtils.isEmpty(date)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject booktype = (DynamicObject) this.getModel().getValue("booktype");
            Date curPeriodBeginDate = BookHelper.getCurPeriodBeginDate(true, org.getLong("id"), booktype.getLong("id"));
            if (!CommonUtils.isEmpty(curPeriodBeginDate) && date.before(curPeriodBeginDate)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("核销日期应大于等于往来账簿中的当前期间第一天。", "ManualVerifyPlugin_30", "fi-tac", new Object[0]));
                return false;
            }
        }

        boolean diffcurrency = (boolean) getModel().getValue("diffcurrency");
        String relation = (String) getModel().getValue("relation");
        long currencyId = 0L;
        BigDecimal curamt = BigDecimal.ZERO;
        BigDecimal curamtBase = BigDecimal.ZERO;
        Set<Long> bizRecordIds = new HashSet<>(64);
        boolean fristDone = false;
        Long accountId = 0L;
        // Rows are filtered to the selection here, not fetched by index.
        DynamicObjectCollection mainRows = this.getModel().getEntryEntity("mainbill");
        for (DynamicObject row : mainRows) {
            // Grid selection indexes are 0-based and seq is 1-based, hence the minus one.
            if (!mainSelectRows.contains(row.getInt("seq") - 1)) {
                continue;
            }
            BigDecimal amt = row.getBigDecimal("curamt");
            // The check runs against the running total. The first row passes because the total is
            // still zero, and every accepted row has the same sign, so a row with the opposite
            // sign makes the product negative.
            if (curamt.multiply(amt).compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("主方勾选的单据，金额方向应相同。", "ManualVerifyPlugin_13", "fi-tac", new Object[0]));
                return false;
            } else if (currencyId == 0L) {
                currencyId = row.getLong("currency.id");
            } else if (currencyId != row.getLong("currency.id")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("主方勾选的单据，币种应相同。", "ManualVerifyPlugin_14", "fi-tac", new Object[0]));
                return false;
            }

            // The verify date must not be earlier than any selected row's bookdate; an empty date
            // skips this check.
            if (!CommonUtils.isEmpty(date) && date.before(row.getDate("bookdate"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("核销日期应大于等于主辅方单据中记账日期的最大值。", "ManualVerifyPlugin_15", "fi-tac", new Object[0]));
                return false;
            }

            // Under DIFF the first selected main row fixes the account master id, and every later
            // main row must match it.
            if (VerifyRelationEnum.DIFF.getValue().equals(relation)) {
                if (fristDone) {
                    if (!accountId.equals(row.getLong("account.masterid"))) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "核销关系=异向单据核销时，请选择科目相同的主辅方单据进行核销。",
                                "ManualVerifyPlugin_16", "fi-tac", new Object[0]));
                        return false;
                    }
                } else {
                    fristDone = true;
                    accountId = row.getLong("account.masterid");
                }
            }

            curamt = curamt.add(amt);
            curamtBase = curamtBase.add(row.getBigDecimal("curamtbase"));
            bizRecordIds.add(row.getLong("id"));
        }
        // The base-amount total is kept in the page cache because verify may run only after a
        // round trip through the confirmation dialog, and it reads the value from there.
        this.getPageCache().put("curamtbase", String.valueOf(curamtBase));

        long currencyId_ASST = 0;
        BigDecimal curamt_ASST = BigDecimal.ZERO;
        StringBuilder sameBillno = new StringBuilder();
        DynamicObjectCollection asstRows = this.getModel().getEntryEntity("asstbill");
        for (DynamicObject row : asstRows) {
            if (!asstSelectRows.contains(row.getInt("seq") - 1)) {
                continue;
            }
            BigDecimal amt = row.getBigDecimal("curamt_asst");
            if (curamt_ASST.multiply(amt).compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("辅方勾选的单据，金额方向应相同。", "ManualVerifyPlugin_18", "fi-tac", new Object[0]));
                return false;
            } else if (currencyId_ASST == 0) {
                currencyId_ASST = row.getLong("currency_asst.id");
            } else if (currencyId_ASST != row.getLong("currency_asst.id")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("辅方勾选的单据，币种应相同。", "ManualVerifyPlugin_19", "fi-tac", new Object[0]));
                return false;
            }

            if (!CommonUtils.isEmpty(date) && date.before(row.getDate("bookdate_asst"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("核销日期应大于等于主辅方单据中记账日期的最大值。", "ManualVerifyPlugin_15", "fi-tac", new Object[0]));
                return false;
            }

            if (VerifyRelationEnum.DIFF.getValue().equals(relation)) {
                // Auxiliary rows are compared with the account fixed by the main side, so both
                // sides must share one account under DIFF.
                if (!accountId.equals(row.getLong("account_asst.masterid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "核销关系=异向单据核销时，请选择科目相同的主辅方单据进行核销。",
                            "ManualVerifyPlugin_16", "fi-tac", new Object[0]));
                    return false;
                }
            }

            curamt_ASST = curamt_ASST.add(amt);
            // The same business record selected on both sides is collected by bill number, and all
            // of them are reported together below.
            if (bizRecordIds.contains(row.getLong("id_asst"))) {
                sameBillno.append(row.getString("billno_asst")).append(",");
            }
        }

        if (!CommonUtils.isEmpty(sameBillno)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "主辅方勾选了相同的业务记录：单据编号%s不允许核销。",
                    "ManualVerifyPlugin_20", "fi-tac", new Object[]{sameBillno.toString()}));
            return false;
        }

        // Under SAME the two side totals must have the same sign; a zero total passes.
        if (VerifyRelationEnum.SAME.getValue().equals(relation) && curamt.multiply(curamt_ASST).compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "核销关系=同向单据核销时，请选择金额方向相同的主辅方单据进行核销。",
                    "ManualVerifyPlugin_23", "fi-tac", new Object[0]));
            return false;
        }

        // When diffcurrency is on, the two sides must use different currencies; when it is off
        // they must use the same one.
        if (diffcurrency) {
            if (currencyId == currencyId_ASST) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "异币种核销打开时，请选择币种不同的主辅方单据进行核销。",
                        "ManualVerifyPlugin_21", "fi-tac", new Object[0]));
                return false;
            }
        } else {
            if (currencyId != currencyId_ASST) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "异币种核销关闭时，请选择币种相同的主辅方单据进行核销。",
                        "ManualVerifyPlugin_22", "fi-tac", new Object[0]));
                return false;
            }
        }
        // With one currency and unequal absolute totals (for example 100 against -80), the user is
        // asked to confirm unless the skip setting is "1". Returning false stops the direct verify
        // call, and the dialog's callback continues instead.
        if (!diffcurrency && curamt.abs().compareTo(curamt_ASST.abs()) != 0) {
            boolean manualVerifyNextHideRes = getManualVerifyNextHide();
            if (!manualVerifyNextHideRes) {
                String title = ResManager.loadKDString(
                        "核销双方的“本次核销金额”不相等，将按所勾选单据“本次核销金额”合计较小一方值进行核销，多选单据时按业务日期从小到大依次核销。是否继续？",
                        "ManualVerifyPlugin_25", "fi-tac", new Object[0]);
                showOperationConfirm(title, true);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取用户配置项下次不再提示
     * @return true 是 false 否
     */
    private boolean getManualVerifyNextHide() {
        // Only the stored value "1" means skip; a missing or any other value shows the dialog.
        long userId = RequestContext.get().getCurrUserId();
        String manualSettleNextHide = UserConfigServiceHelper.getSetting(userId, TAC_MANUALVERIFYNEXTHIDE);
        return "1".equals(manualSettleNextHide);
    }

    /**
     * 弹窗确认是否继续操作
     * @param title
     * @param isnexthide  false 不显示“下次不再提示”勾选框
     */
    public void showOperationConfirm(String title, boolean isnexthide) {
        // The action id "operationConfirm" routes the dialog's result to closedCallBack. The
        // isnexthide parameter controls whether the form shows its "don't ask again" checkbox.
        CloseCallBack closeCallBack = new CloseCallBack(this, "operationConfirm");
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        //表单Id
        parameters.setFormId("tac_operationconfirm");
        //是否显示标题栏
        parameters.setShowTitle(false);
        //标题
        parameters.setCustomParam("title", title);
        // 是否显示下次不再提示
        parameters.setCustomParam("isnexthide", isnexthide);
        //弹出页面的回调事件
        parameters.setCloseCallBack(closeCallBack);
        // 弹出确认界面
        this.getView().showForm(parameters);
    }

    /**
     * Requires verifyValidate to have run on this page first, because the main base-amount total
     * is read back from the "curamtbase" page cache entry.
     */
    private void verify() {
        VerifySchemeVO scheme = new VerifySchemeVO();
        Map<String, Long> value = new HashMap<>(4);
        // 核算组织
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (!CommonUtils.isEmpty(org)) {
            scheme.setOrg(org);
            value.put("org", org.getLong("id"));
        }
        // 账簿类型
        DynamicObject booktype = (DynamicObject) this.getModel().getValue("booktype");
        if (!CommonUtils.isEmpty(booktype)) {
            scheme.setBookType(booktype);
            value.put("booktype", booktype.getLong("id"));
        }
        scheme.setVerifyRelation((String) getModel().getValue("relation"));
        scheme.setGenMode("tac_manualverify");

        // 核销日期
        Date verifydate = (Date) getModel().getValue("date");
        scheme.setVerifyDate(verifydate);
        if (!CommonUtils.isEmpty(verifydate)) {
            value.put("verifydate", verifydate.getTime());
        }
        // One global id serves three purposes: the verify log entry id, the key for "view current"
        // records and the progress cache key shared with the progress form.
        long veritySeq = DB.genGlobalLongId();
        scheme.setVerifyLogEntryId(veritySeq);
        value.put("verifylogentryid", veritySeq);
        // 查询核销记录
        getPageCache().put("viewcurrent", SerializationUtils.toJsonString(value));
        // 允许异币种核销
        boolean diffcurrency = (boolean) getModel().getValue("diffcurrency");
        scheme.setDiffcurrency(diffcurrency);
        // 主方核销金额本位币合计
        scheme.setMainCurAmtBaseSum(new BigDecimal(this.getPageCache().get("curamtbase")));

        // 打开表单进度条
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tac_simprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭窗口的回调事件
        showParameter.setCloseCallBack(new CloseCallBack(this, "progress"));
        // 进度缓存key
        showParameter.setCustomParam("progressCacheKey", String.valueOf(veritySeq));

        this.getView().showForm(showParameter);
        // The selected rows and both query filters are collected on the UI thread before the
        // background task starts, because the task receives them as captured values.
        List<DynamicObject> mainRows = getDatas("mainbill");
        QFilter mainFilter = getQueryFilter(true);
        List<DynamicObject> asstRows = getDatas("asstbill");
        QFilter asstFilter = getQueryFilter(false);
        ManualVerifyService service = new ManualVerifyService();
        // Runs the service on a thread pool that carries over the request context. The progress
        // dialog is already open, and its close callback reports the outcome.
        ThreadPools.executeOnceIncludeRequestContext("ManualVerify", () -> {
            try {
                service.manualVerify(mainRows, mainFilter, asstRows, asstFilter, scheme);
            } catch (Exception ex) {
                // 获取进度条数据
                IAppCache cache = AppCache.get("tac");
                // On failure an error flag and the exception text are merged into the tac app
                // cache entry under the progress key, so the progress form can see the failure.
                // The exception is then rethrown.
                String progressCacheKey = String.valueOf(scheme.getVerifyLogEntryId());
                @SuppressWarnings("unchecked")
                Map<String, String> cacheMap = cache.get(progressCacheKey, Map.class);
                if (ObjectUtils.isEmpty(cacheMap)) {
                    cacheMap = new HashMap<>(8);
                }
                cacheMap.put("error", "true");
                String errorMsg = ex.toString();
                cacheMap.put("errorMsg", errorMsg);
                cache.put(progressCacheKey, cacheMap);
                throw ex;
            }
        });

    }

    /**
     * Returns the selected rows of one grid in grid order, matching seq-1 against the selection.
     * An empty selection shows a tip and returns an empty list.
     */
    private List<DynamicObject> getDatas(String billKey) {
        EntryGrid entryGrid = this.getControl(billKey);
        Set<Integer> selectRows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toSet());
        List<DynamicObject> rows = new ArrayList<>(selectRows.size());
        if (selectRows.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择主方和辅方需要执行核销的数据。",
                            "ManualVerifyPlugin_12", "fi-tac", new Object[0]));
            return rows;
        }
        DynamicObjectCollection colls = this.getModel().getEntryEntity(billKey);
        for (DynamicObject row : colls) {
            if (!selectRows.contains(row.getInt("seq") - 1)) {
                continue;
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        //进度条关闭回调
        if ("progress".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            // The progress form returns a boolean. Both outcomes reload the grids; only success
            // reveals the "view current" button.
            boolean success = (boolean) returnData;
            logger.info("---verify end and reload---");
            if (success) {
                this.reload();
                getView().setVisible(Boolean.TRUE, "viewcurrent");
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("核销成功。", "ManualVerifyPlugin_26", "fi-tac", new Object[0]));
            } else {
                this.reload();
                this.getView().showTipNotification(ResManager.loadKDString(
                        "所选业务记录，已不满足查询条件，请重新选择核销数据。","ManualVerifyPlugin_29", "fi-tac", new Object[0]));
            }
        }

        // Saves the checkbox choice as "1" or "0". The verification proceeds only if the setting
        // was stored, whatever choice was made.
        if ("operationConfirm".equals(actionId) && !ObjectUtils.isEmpty(returnData)) {
            long userId = RequestContext.get().getCurrUserId();
            @SuppressWarnings("unchecked")
            Map<Object, Object> returnDataMap = (Map<Object, Object>) returnData;
            //是否选中此配置（1选中 0未选中）
            boolean nexthide = (boolean) returnDataMap.get("nexthide");
            //配置入库
            boolean manualVerifyNextHideRes = UserConfigServiceHelper
                    .setSetting(userId, TAC_MANUALVERIFYNEXTHIDE, nexthide ? "1" :  "0");
            if (manualVerifyNextHideRes) {
                this.verify();
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        // This event comes from the shortcut that setShortCuts registers. The matching argument
        // string resets the skip setting to "0", so the confirmation dialog appears again.
        if(e.getEventName().equalsIgnoreCase("shortCuts")){
            String key = e.getEventArgs();
            switch (key){
                case "[17,18,75]":
                    long userId = RequestContext.get().getCurrUserId();
                    boolean manualVerifyNextHideRes = UserConfigServiceHelper.setSetting(userId, TAC_MANUALVERIFYNEXTHIDE, "0");
                    if (manualVerifyNextHideRes) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("“核销操作确认”恢复成功。",
                                "ManualVerifyPlugin_32", "fi-tac", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("“核销操作确认”恢复失败。",
                                "ManualVerifyPlugin_33", "fi-tac", new Object[0]));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the client a "setShortCuts" action that binds ctrl+alt+k on key-up. The client reports
     * presses back as the "shortCuts" custom event.
     */
    private void setShortCuts() {
        //实例化数组类型
        JSONArray arrayItem = new JSONArray();
        //实例化JSONObject
        JSONObject item = new JSONObject();
        item.put("type","keyUp");
        item.put("shortCuts", "ctrl+alt+k");
        arrayItem.add(item);

        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * Hides the label when nothing is selected. Otherwise it sums the current amounts of the
     * selected rows, rounding half-up after each addition to that row's currency amtprecision. The
     * label is rewritten on every pass, so it ends with the full total and the currency sign of
     * the last row. Example at precision 2: 10.005 + 2 gives 10.01, then 12.01.
     */
    protected void calCurSettleAmt(EntryGrid entryGrid, String summaryKey, String currencyKey, String curSettleAmtKey) {
        // 显示勾选行本次核销金额合计
        int[] selectRowIndexs = entryGrid.getSelectRows();
        if (selectRowIndexs.length > 0) {
            getView().setVisible(Boolean.TRUE, summaryKey);
            // 本次核销金额，汇总到各币种...
            BigDecimal totalAmt = BigDecimal.ZERO;
            for (int i = 0; i < selectRowIndexs.length; i++) {
                DynamicObject row = (DynamicObject) getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRowIndexs[i]);
                DynamicObject currency = row.getDynamicObject(currencyKey);
                totalAmt = totalAmt.add(row.getBigDecimal(curSettleAmtKey));
                totalAmt = totalAmt.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
                Label summary = this.getControl(summaryKey);
                summary.setText(String.format(
                        ResManager.loadKDString("本次核销金额合计：%1$s%2$s。", "ManualVerifyPlugin_32", "fi-tac", new Object[0]),
                        currency.getString("sign"), totalAmt.toPlainString()));
            }
        } else {
            getView().setVisible(Boolean.FALSE, summaryKey);
        }
    }
}
