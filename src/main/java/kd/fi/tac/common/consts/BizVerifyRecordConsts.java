/*
 * Defines the field keys of a verification-record entity as string constants. Header keys such as
 * billno, billstatus, auditor and auditdate describe the verification bill itself. The keys listed
 * from ENTRY and SEQ onward describe its entry rows, which carry a verified business record's
 * dimensions, source-bill links, currencies, verified amounts and cross-currency differences. A
 * row points back to its business record through BIZRECORDID and to that record's bill number
 * through BILLNO_E. Most row keys reuse the same strings as the business-record constants, so a
 * value copied from a business record into a verification row keeps its key.
 */
package kd.fi.tac.common.consts;

/**
 * The key "billno" here names the verification bill number, while in the business-record constants
 * the same string names the business bill number. The business number is kept under "billno_e" on
 * each row, so the two keys must not be swapped when mapping between the entities. In the same
 * way, MODIFIER_E and MODIFYTIME_E carry the _e suffix to stay distinct from the header's modifier
 * and modifytime. The class holds no state, only static final String fields, so changing a value
 * changes the key every caller passes.
 */
public class BizVerifyRecordConsts {

    /**
     * 主键
     */
    public static final String ID = "id";
    /**
     * 核销单编号
     */
    public static final String BILLNO = "billno";
    /**
     * 核销状态
     */
    public static final String BILLSTATUS = "billstatus";
    /**
     * 创建人
     */
    public static final String CREATOR = "creator";
    /**
     * 修改人
     */
    public static final String MODIFIER = "modifier";
    /**
     * 审核人
     */
    public static final String AUDITOR = "auditor";

    /**
     * 审核日期
     */
    public static final String AUDITDATE = "auditdate";
    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";
    /**
     * 创建日期
     */
    public static final String CREATETIME = "createtime";
    /**
     * 所属组织
     */
    public static final String ORG = "org";
    /**
     * 分录
     */
    public static final String ENTRY = "entry";

    /**
     * 分录行号
     */
    public static final String SEQ = "seq";

    /**
     * 分录修改人
     */
    public static final String MODIFIER_E = "modifier_e";
    /**
     * 分录修改时间
     */
    public static final String MODIFYTIME_E = "modifytime_e";

    /**
     * 来源业务单据编号
     */
    public static final String SRCBILLNO = "srcbillno";
    /**
     * 供应商
     */
    public static final String SUPPLIER = "supplier";
    /**
     * 用户
     */
    public static final String USER = "user";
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
     * 合同号
     */
    public static final String CONBILLNO = "conbillno";
    /**
     * 订单号
     */
    public static final String ORDERBILLNO = "orderbillno";

    /**
     * 来源业务单据主键
     */
    public static final String SRCBILLID = "srcbillid";

    /**
     * 来源业务单据分录主键
     */
    public static final String SRCBILLENTRYID = "srcbillentryid";

    /**
     * 来源业务单据所属实体
     */
    public static final String SRCBILLENTITY = "srcbillentity";
    /**
     * 科目
     */
    public static final String ACCOUNT = "account";
    /**
     * 客户
     */
    public static final String CUSTOMER = "customer";
    /**
     * 部门
     */
    public static final String DEPARTMENT = "department";
    /**
     * 核销方
     */
    public static final String VERIFYSITE = "verifysite";
    /**
     * 单据源类型
     */
    public static final String SRCTYPE = "srctype";
    /**
     * 业务日期
     */
    public static final String BIZDATE = "bizdate";
    /**
     * 账簿日期
     */
    public static final String BOOKDATE = "bookdate";
    /**
     * 到期日
     */
    public static final String DUEDATE = "duedate";
    /**
     * 单据币别
     */
    public static final String CURRENCY = "currency";
    /**
     * 业务单据本位币金额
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
     * 核销金额
     */
    public static final String VERIFYAMT = "verifyamt";
    /**
     * 核销本位币金额
     */
    public static final String VERIFYAMTBASE = "verifyamtbase";
    /**
     * 借贷方向
     */
    public static final String DC = "dc";
    /**
     * 记账币别
     */
    public static final String ACCCURRENCY = "acccurrency";
    /**
     * 异币种核销差异金额：核销金额（记账币别）
     */
    public static final String ACCVERIFYAMT = "accverifyamt";
    /**
     * 异币种核销差异金额：核销金额（本位币）
     */
    public static final String ACCVERIFYAMTBASE = "accverifyamtbase";
    /**
     * 核销是否含抵扣金额。
     */
    public static final String ISDEDUCTAMT = "isdeductamt";
    /**
     * 异币种核销差异金额：核销差额（记账币别）
     */
    public static final String VERIFYAMTDIFF = "verifyamtdiff";
    /**
     * 异币种核销差异金额：核销差额（本位币）
     */
    public static final String VERIFYAMTBASEDIFF = "verifyamtbasediff";
    /**
     * 调汇单号
     */
    public static final String ADJUSTBILLNO = "adjustbillno";
    /**
     * 调汇单id
     */
    public static final String ADJUSTBILLID = "adjustbillid";
    /**
     * 凭证汇率=记账币别金额/业务单据本位币金额
     */
    public static final String VOUCHERRATE = "voucherrate";
    /**
     * 资金属性
     */
    public static final String TACFUNDS = "tacfunds";

    /**
     * 凭证报价 1-账面汇率(默认）2-汇率表现汇率
     */
    public static final String VOUCHERQUOTATION = "voucherquotation";
    /**
     * 原始业务单据分录id
     */
    public static final String BIZRECORDID = "bizrecordid";
    /**
     * 原始业务单据号
     */
    public static final String BILLNO_E = "billno_e";

    /**
     * 核销日期
     */
    public static final String VERIFYDATE = "verifydate";
    /**
     * 记账币别的本位币
     */
    public static final String ACCBASECUR = "accbasecur";
    /**
     * 生成方式:核销引擎自动生成,手工生成
     */
    public static final String GENMODE = "genmode";
    /**
     * 核销关系:支持一对多或者多对多的核销
     */
    public static final String VERIFYRELATION = "verifyrelation";
    /**
     * 是否有核销掉余额,如核销金额单差异金额大于0,则标识为有核销掉余额
     */
    public static final String ISWRITTENOFF = "iswrittenoff";
    /**
     * 有无核销掉差异，有：核销方和核销源都有差异金额；无：核销方和核销源都没有差异金额
     */
    public static final String HADWRITTENOFF = "hadwrittenoff";
    /**
     * 核销源记录id
     */
    public static final String SRCVERIFYRECORDID = "srcverifyrecordid";
    /**
     * 来源系统单据id
     */
    public static final String SRCSYSBILLID = "srcsysbillid";
    /**
     * 原始业务单据的核销明细的核销日志id,如果是生成调汇单的核销记录，则高亮显示。只有手工核销能维护
     */
    public static final String VERIFYLOGENTRYID = "verifylogentryid";
    /**
     * 账簿
     */
    public static final String BOOKTYPE = "booktype";
}
