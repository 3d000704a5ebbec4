/*
 * Defines field keys for a single-layer template as string constants, each value being the
 * lowercase form of its constant name. Most keys repeat the business-record keys, such as
 * srcbillid, amountbase and booktype, so a field keeps the same key in both places.
 */
package kd.fi.tac.common.consts;

/**
 * Compared with the business-record constants, this set adds COSTCENTER and TAXRATE and records
 * the last change through LASTUPDATEUSER and LASTUPDATETIME instead of modifier and modifytime. It
 * also has none of the accounting-currency, verification, voucher-rate or unverified-amount keys.
 * Mapping between the two sets therefore cannot match the change-tracking pair by key alone.
 */
public class SingleLayerTplConstant {

    /**
     * id
     */
    public static final String ID = "id";

    /**
     * 单据创建人
     */
    public static final String CREATOR = "creator";
    /**
     * 所属组织
     */
    public static final String ORG = "org";
    /**
     * 科目
     */
    public static final String ACCOUNT = "account";
    /**
     * 业务日期
     */
    public static final String BIZDATE = "bizdate";
    /**
     * 到期日
     */
    public static final String DUEDATE = "duedate";
    /**
     * 客户
     */
    public static final String CUSTOMER = "customer";
    /**
     * 供应商
     */
    public static final String SUPPLIER = "supplier";
    /**
     * 用户
     */
    public static final String USER = "user";
    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";
    /**
     * 来源单据
     */
    public static final String SRCBILLID = "srcbillid";
    /**
     * 来源单据分录
     */
    public static final String SRCBILLENTRYID = "srcbillentryid";
    /**
     * 来源单据号
     */
    public static final String SRCBILLNO = "srcbillno";
    /**
     * 账簿日期
     */
    public static final String BOOKDATE = "bookdate";
    /**
     * 部门
     */
    public static final String DEPARTMENT = "department";
    /**
     * 物料
     */
    public static final String MATERIAL = "material";
    /**
     * 成本中心
     */
    public static final String COSTCENTER = "costcenter";
    /**
     * 项目
     */
    public static final String PROJECT = "project";
    /**
     * 业务类型
     */
    public static final String BIZTYPE = "biztype";
    /**
     * 费用承担方
     */
    public static final String BEBANK = "bebank";
    /**
     * 账簿类型
     */
    public static final String BOOKTYPE = "booktype";
    /**
     * 单据币别
     */
    public static final String CURRENCY = "currency";
    /**
     * 单据本位币金额
     */
    public static final String AMOUNT = "amount";
    /**
     * 单据汇率
     */
    public static final String EXCHANGERATE = "exchangerate";

    /**
     * 报价方式
     */
    public static final String QUOTATION = "quotation";
    /**
     * 单据本位币
     */
    public static final String BASECURRENCY = "basecurrency";
    /**
     * 业务单据本位币金额
     */
    public static final String AMOUNTBASE = "amountbase";
    /**
     * 来源单据所属实体
     */
    public static final String SRCBILLENTITY = "srcbillentity";
    /**
     * 单据源类型
     */
    public static final String SRCTYPE = "srctype";
    /**
     * 税率
     */
    public static final String TAXRATE = "taxrate";
    /**
     * 来源单据分录序号/行号
     */
    public static final String SRCBILLENTRYNO = "srcbillentryno";
    /**
     * 合同号
     */
    public static final String CONBILLNO = "conbillno";
    /**
     * 订单号
     */
    public static final String ORDERBILLNO = "orderbillno";

    /**
     * 最后修改人
     */
    public static final String LASTUPDATEUSER = "lastupdateuser";
    /**
     * 最后修改时间
     */
    public static final String LASTUPDATETIME = "lastupdatetime";
}
