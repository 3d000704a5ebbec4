/*
 * Defines the field keys of a business-record entity as string constants, each value being the
 * lowercase form of its constant name, so other code can name record fields without repeating
 * literals. The keys fall into groups: the record's own header data (org, dates, creator, bill
 * number), links back to the source bill and its entry, counterpart and analysis dimensions such
 * as customer, supplier, material and project, and amounts in bill currency and base currency with
 * their rates. The rest are the accounting-currency and unverified amounts that relate to
 * verification. Many values equal keys in the verification-record and balance constant classes, so
 * a field copied between those entities keeps the same key.
 */
package kd.fi.tac.common.consts;

/**
 * Only static final String fields are declared and there is no instance state, so the class works
 * purely as a namespace. Changing a value changes the key every caller passes, whereas renaming a
 * constant leaves the key unchanged. DC, ISSPLIT, ADJUSTCLASSIFY and ISPERIOD are direction or
 * flag keys whose allowed values are not fixed here; only VOUCHERQUOTATION has its codes listed,
 * in its own comment.
 */
public class BizRecordConsts {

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
     * 物料
     */
    public static final String MATERIAL = "material";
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
     * 合同号
     */
    public static final String CONBILLNO = "conbillno";
    /**
     * 订单号
     */
    public static final String ORDERBILLNO = "orderbillno";
    /**
     * 来源单据分录序号/行号
     */
    public static final String SRCBILLENTRYNO = "srcbillentryno";
    /**
     * 科目
     */
    public static final String ACCOUNT = "account";
    /**
     * 部门
     */
    public static final String DEPARTMENT = "department";

    /** 
     * 修改人
     */
    public static final String MODIFIER = "modifier";

    /** 
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";

    /**
     * 借贷方向
     */
    public static final String DC = "dc";
    /**
     * 记账币别
     */
    public static final String ACCCURRENCY = "acccurrency";
    /**
     * 本位币
     */
    public static final String ACCBASECUR = "accbasecur";
    /**
     * 异币种核销差异金额：原始金额分录上的核销金额（记账币别）
     */
    public static final String ACCOUNTOCCAMT = "accountoccamt";
    /**
     * 异币种核销差异金额：原始金额分录上的核销金额（本位币）
     */
    public static final String ACCOUNTOCCAMTBASE = "accountoccamtbase";
    /**
     * 凭证汇率=记账币别金额/业务单据本位币金额
     */
    public static final String VOUCHERRATE = "voucherrate";
    /**
     * 资金属性
     */
    public static final String TACFUNDS = "tacfunds";
    /**
     * 未核销金额（原始金额）
     */
    public static final String UNVERIFYAMT = "unverifyamt";
    /**
     * 未核销金额（本位币）
     */
    public static final String UNVERIFYAMTBASE = "unverifyamtbase";
    /**
     * 完成核销期间
     */
    public static final String ISPERIOD = "isperiod";

    /**
     * 凭证报价 1-账面汇率(默认）2-汇率表现汇率
     */
    public static final String VOUCHERQUOTATION = "voucherquotation";
    /**
     * 是否拆分
     */
    public static final String ISSPLIT = "issplit";
    /**
     *是否调账调汇生成
     */
    public static final String ADJUSTCLASSIFY = "adjustclassify";
    /**
     * 业务单据号, 便于定位单据
     */
    public static final String BILLNO = "billno";

    /**
     * 账簿类型
     */
    public static final String BOOKTYPE = "booktype";
}
