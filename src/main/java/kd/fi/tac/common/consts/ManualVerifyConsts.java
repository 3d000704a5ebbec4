/*
 * Defines the keys of a manual-verification form as string constants. They cover the scheme
 * actions, the layout controls (panels, grids, the query button and the toolbar), the query
 * conditions, the columns of the main-bill grid, the matching columns of the counterpart grid and
 * the two summary keys. Each counterpart column repeats a main-bill column name with an _asst
 * suffix, for example CURRENCY "currency" and CURRENCY_ASST "currency_asst", which keeps the two
 * grids' columns apart on one form. Main-bill column values such as "unverifyamt" and
 * "srcbillentity" equal the business-record keys, so one string names the field in both places.
 */
package kd.fi.tac.common.consts;

/**
 * Not every value equals its lowercased name: BTN_QUERY is "btnquery", TOOLBAR is "toolbarap", and
 * RELATION, described as the scheme id, is "relation", so trace a key by its value rather than its
 * constant name. schemeKeys gathers the five scheme-action keys in the order add, save, delete,
 * set default, cancel default, and code iterating it visits them in that order. SCHEME and
 * SCHEMENAME name the scheme and its name rather than an action, so they are not part of that
 * array.
 */
public class ManualVerifyConsts {
    /** 方案 */
    public static final String SCHEME = "scheme";
    /** 方案名称 */
    public static final String SCHEMENAME = "schemename";
    /** 新增方案 */
    public static final String ADDSCHEME = "addscheme";
    /** 保存方案 */
    public static final String SAVESCHEME = "savescheme";
    /** 删除方案 */
    public static final String DELETESCHEME = "deletescheme";
    /** 设为缺省 */
    public static final String SETDEFAULT = "setdefault";
    /** 取消缺省 */
    public static final String CANCELDEFAULT = "canceldefault";
    /** 方案相关的操作（新增、保存、删除、设置缺省、取消缺省） */
    public static String[] schemeKeys = { ADDSCHEME, SAVESCHEME, DELETESCHEME,SETDEFAULT,CANCELDEFAULT };

    /** 条件面板 */
    public static final String QUERYPANEL = "querypanel";
    /** 主单据条件列表 */
    public static final String MAINFILTERGRID = "mainfiltergrid";
    /** 往来单位列表 */
    public static final String ASSTFILTERGRID = "asstfiltergrid";
    /** 查询按钮 */
    public static final String BTN_QUERY = "btnquery";
    /** 工具栏面板 */
    public static final String TOOLBARPANEL = "toolbarpanel";
    /** 工具栏 */
    public static final String TOOLBAR = "toolbarap";
    /** 手工核销 */
    public static final String VERIFY = "verify";
    /** 查看当前明细 */
    public static final String VIEWCURRENT = "viewcurrent";
    /** 明细面板 */
    public static final String GRIDPANEL = "gridpanel";
    /** 主单据信息 */
    public static final String ADV_MAINBILL = "adv_mainbill";
    /** 对账单位信息 */
    public static final String ADV_ASSTBILL = "adv_asstbill";
    /** 组织条件 */
    public static final String ORG = "org";
    /** 方案Id */
    public static final String RELATION = "relation";
    /** 是否显示异币种 */
    public static final String DIFFCURRENCY = "diffcurrency";
    /** 业务日期 */
    public static final String DATE = "date";
    /** 账簿类型 */
    public static final String BOOKTYPE = "booktype";
    /** 科目 */
    public static final String ACCOUNTVALUE = "accountvalue";
    /** 主单据表名 */
    public static final String MAINBILL = "mainbill";
    /** 单据id */
    public static final String ID = "id";
    /** 分录行号 */
    public static final String SEQ = "seq";
    /** 单据编号 */
    public static final String BILLNO = "billno";
    /** 来源单据号 */
    public static final String SRCBILLNO = "srcbillno";
    /** 单据业务日期 */
    public static final String BIZDATE = "bizdate";
    /** 币别 */
    public static final String CURRENCY = "currency";
    /** 汇率类型 */
    public static final String QUOTATION = "quotation";
    /** 单据汇率 */
    public static final String EXCHANGERATE = "exchangerate";
    /** 金额 */
    public static final String AMOUNT = "amount";
    /** 单据分录id */
    public static final String ENTRYID = "entryid";
    /** 未核销金额（外币） */
    public static final String UNVERIFYAMT = "unverifyamt";
    /** 当前往来单位核销金额（外币） */
    public static final String CURAMT = "curamt";
    /** 本位币 */
    public static final String BASECURRENCY = "basecurrency";
    /** 当前往来单位核销金额（本币） */
    public static final String CURAMTBASE = "curamtbase";
    /** 来源单据对应实体 */
    public static final String SRCBILLENTITY = "srcbillentity";
    /** 未核销金额（本币） */
    public static final String UNVERIFYAMTBASE = "unverifyamtbase";
    /** 来源单据id */
    public static final String SRCBILLID = "srcbillid";
    /** 来源单据分录id */
    public static final String SRCBILLENTRYID = "srcbillentryid";
    /** 科目 */
    public static final String ACCOUNT = "account";
    /** 客户 */
    public static final String CUSTOMER = "customer";
    /** 供应商 */
    public static final String SUPPLIER = "supplier";
    /** 用户 */
    public static final String USER = "user";
    /** 部门 */
    public static final String DEPARTMENT = "department";
    /**  物料  */
    public static final String MATERIAL = "material";
    /** 项目 */
    public static final String PROJECT = "project";
    /** 业务类型 */
    public static final String BIZTYPE = "biztype";
    /** 承担方 */
    public static final String BEBANK = "bebank";
    /**  合同单号  */
    public static final String CONBILLNO = "conbillno";
    /** 订单号 */
    public static final String ORDERBILLNO = "orderbillno";
    /** 单据来源类型 */
    public static final String SRCTYPE = "srctype";
    /** 账簿日期 */
    public static final String BOOKDATE = "bookdate";
    /** 本位币金额 */
    public static final String AMOUNTBASE = "amountbase";

    /** 往来单据表 */
    public static final String ASSTBILL = "asstbill";
    /**  主键id  */
    public static final String ID_ASST = "id_asst";
    /**  往来单据分录id  */
    public static final String ENTRYID_ASST = "entryid_asst";
    /**  业务单据号  */
    public static final String BILLNO_ASST = "billno_asst";
    /**  来源单据id  */
    public static final String SRCBILLID_ASST = "srcbillid_asst";
    /**  来源单据分录id  */
    public static final String SRCBILLENTRYID_ASST = "srcbillentryid_asst";
    /**  来源单据对应实体  */
    public static final String SRCBILLENTITY_ASST = "srcbillentity_asst";
    /**  业务单据来源号  */
    public static final String SRCBILLNO_ASST = "srcbillno_asst";
    /**  业务日期 */
    public static final String BIZDATE_ASST = "bizdate_asst";
    /**  科目  */
    public static final String ACCOUNT_ASST = "account_asst";
    /** 客户  */
    public static final String CUSTOMER_ASST = "customer_asst";
    /** 供应商 */
    public static final String SUPPLIER_ASST = "supplier_asst";
    /** 用户 */
    public static final String USER_ASST = "user_asst";
    /** 部门 */
    public static final String DEPARTMENT_ASST = "department_asst";
    /**  物料 */
    public static final String MATERIAL_ASST = "material_asst";
    /** 项目 */
    public static final String PROJECT_ASST = "project_asst";
    /**  业务类型 */
    public static final String BIZTYPE_ASST = "biztype_asst";
    /**  费用承担方  */
    public static final String BEBANK_ASST = "bebank_asst";
    /** 合同单号 */
    public static final String CONBILLNO_ASST = "conbillno_asst";
    /**  订单号 */
    public static final String ORDERBILLNO_ASST = "orderbillno_asst";
    /**  币别  */
    public static final String CURRENCY_ASST = "currency_asst";
    /** 汇率类型 */
    public static final String QUOTATION_ASST = "quotation_asst";
    /** 单据汇率  */
    public static final String EXCHANGERATE_ASST = "exchangerate_asst";
    /**  金额  */
    public static final String AMOUNT_ASST = "amount_asst";
    /**  未核销金额（外币）  */
    public static final String UNVERIFYAMT_ASST = "unverifyamt_asst";
    /**  未核销金额（本币） */
    public static final String UNVERIFYAMTBASE_ASST = "unverifyamtbase_asst";
    /**  本次核销金额（外币） */
    public static final String CURAMT_ASST = "curamt_asst";
    /**  本次核销金额（本币） */
    public static final String CURAMTBASE_ASST = "curamtbase_asst";
    /**  本位币  */
    public static final String BASECURRENCY_ASST = "basecurrency_asst";
    /**  单据来源类型 */
    public static final String SRCTYPE_ASST = "srctype_asst";
    /**  账簿日期 */
    public static final String BOOKDATE_ASST = "bookdate_asst";
    /**  本位币金额  */
    public static final String AMOUNTBASE_ASST = "amountbase_asst";

    /**  主单据汇总  */
    public static final String SUMMARY_MAIN = "summary_main";

    /**  往来单据汇总  */
    public static final String SUMMARY_ASST = "summary_asst";

}
