/*
 * Field-key constants for the bad-debt provision bill. Keys cover the header and audit fields, the
 * entry at account level with _e amounts, the subentry at accounting-dimension level with _sub
 * amounts, source-bill links, and bill-level base-currency totals. Most amounts come in pairs, one
 * in the transaction currency and one in base currency. ACCOUNTID is the only dotted path,
 * "account.id", which reads the referenced account's id directly.
 */
package kd.fi.tac.common.consts;

/**
 * @Description:坏账准备计提单动态表单常量类
 */
public class BadPreBillConsts {

    /**
     * 页面常量
     */

    // 计提单
    public static final String ID = "id";
    // 编码
    public static final String BILLNO = "billno";
    // 单据状态
    public static final String BILLSTATUS = "billstatus";
    /**
     * CREATOR, AUDITOR and CREATETIME have no descriptions here; their values are their names in
     * lower case.
     */
    public static final String CREATOR = "creator";
    // 修改人
    public static final String MODIFIER = "modifier";
    public static final String AUDITOR = "auditor";
    // 审核时间
    public static final String AUDITDATE = "auditdate";
    // 修改时间
    public static final String MODIFYTIME = "modifytime";
    public static final String CREATETIME = "createtime";
    /**
     * ORG is a header key, unlike ACCOUNT and the dimension keys, which belong to row collections.
     */
    public static final String ORG = "org";

    /**
     * ENTRY is the row collection and SEQ its row order key; the subentry collection is declared
     * separately.
     */
    public static final String ENTRY = "entry";
    public static final String SEQ = "seq";
    // 分录修改人、修改时间
    public static final String MODIFIER_E = "modifier_e";
    /**
     * Pairs with MODIFIER_E to track changes per entry row, apart from the header MODIFIER and
     * MODIFYTIME.
     */
    public static final String MODIFYTIME_E = "modifytime_e";
    // 科目
    public static final String ACCOUNT = "account";
    // 科目id
    public static final String ACCOUNTID = "account.id";
    // 核算维度
    public static final String DIMENSIONDESC = "dimensiondesc";
    /**
     * SUBENTRY is the dimension-level collection; ACCOUNT_SUB and the dimension keys after it name
     * its fields.
     */
    public static final String SUBENTRY = "subentry";
    public static final String ACCOUNT_SUB = "account_sub";
    public static final String CUSTOMER = "customer";
    public static final String SUPPLIER = "supplier";
    public static final String USER = "user";
    public static final String DEPARTMENT = "department";
    public static final String MATERIAL = "material";
    /**
     * Compared with AdjexchbillConstant, this dimension list adds COSTCENTER.
     */
    public static final String COSTCENTER = "costcenter";
    public static final String PROJECT = "project";
    public static final String BIZTYPE = "biztype";
    // 银行账户
    public static final String BEBANK = "bebank";

    // 合同号
    public static final String CONBILLNO = "conbillno";
    // 订单号
    public static final String ORDERBILLNO = "orderbillno";
    // 源单编码
    public static final String SRCBILLNO = "srcbillno";
    // 源单业务日期
    public static final String SRCBIZDATE = "srcbizdate";
    // 源单类型
    public static final String SRCTYPE = "srctype";
    // 源单ID
    public static final String SRCBILLID = "srcbillid";
    // 源单分录id
    public static final String SRCBILLENTRYID = "srcbillentryid";
    // 外币余额id
    public static final String BALANCEID = "balanceid";
    // 业务流水记录ID
    public static final String BIZRECORDID = "bizrecordid";

    // ------单据体页面字段-------
    // 核算维度坏账标准计提额(币种)
    public static final String STANDARDAMT_SUB = "standardamt_sub";
    // 核算维度坏账标准计提额(本位币)
    public static final String STANDARDAMTBASE_SUB = "standardamtbase_sub";
    // 核算维度本期已计提金额(币种)
    public static final String CURACCRUEDAMT_SUB = "curaccruedamt_sub";
    // 核算维度本期已计提金额(本位币)
    public static final String CURACCRUEDAMTBASE_SUB = "curaccruedamtbase_sub";
    // 核算维度上期末已计提金额(币种)
    public static final String LASTACCRUEDAMT_SUB = "lastaccruedamt_sub";
    // 核算维度上期末已计提金额(本位币)
    public static final String LASTACCRUEDAMTBASE_SUB = "lastaccruedamtbase_sub";
    // 核算维度本期计提金额(币种)
    public static final String CURACCRUALAMT_SUB = "curaccrualamt_sub";
    // 核算维度本期计提金额(本位币)
    public static final String CURACCRUALAMTBASE_SUB = "curaccrualamtbase_sub";
    // 计提方式(枚举)
    public static final String ACCRUALTYPE_SUB = "accrualtype_sub";
    // 计提比例
    public static final String ACCRUALRATE_SUB = "accrualrate_sub";
    // 币种
    public static final String CURRENCY_SUB = "currency_sub";

    // 单据体计提方式
    public static final String ACCRUALTYPE = "accrualtype";
    // 单据体币种
    public static final String CURRENCY = "currency";
    // 科目坏账标准计提额(币种)
    public static final String STANDARDAMT_E = "standardamt_e";
    // 科目坏账标准计提额(本位币)
    public static final String STANDARDAMTBASE_E = "standardamtbase_e";
    // 科目本期已计提金额(币种)
    public static final String CURACCRUEDAMT_E = "curaccruedamt_e";
    // 科目本期已计提金额(本位币)
    public static final String CURACCRUEDAMTBASE_E = "curaccruedamtbase_e";
    // 科目上期末已计提金额(币种)
    public static final String LASTACCRUEDAMT_E = "lastaccruedamt_e";
    // 科目上期末已计提金额(本位币)
    public static final String LASTACCRUEDAMTBASE_E = "lastaccruedamtbase_e";
    // 科目本期计提金额(币种)
    public static final String CURACCRUALAMT_E = "curaccrualamt_e";
    // 科目本期计提金额(本位币)
    public static final String CURACCRUALAMTBASE_E = "curaccrualamtbase_e";
    // 备注
    public static final String REMARK_E = "remark_e";

    // 计提比例
    public static final String ACCRUALRATE = "accrualrate";
    // 换算方式
    public static final String QUOTATION = "quotation";
    // 汇率
    public static final String EXCHANGERATE = "exchangerate";
    // 区间
    public static final String SECTION = "section";

    // 期间
    public static final String PERIOD = "period";
    // 账簿类型
    public static final String BOOKTYPE = "booktype";
    // 业务日期
    public static final String BIZDATE = "bizdate";
    // 记账日期
    public static final String BOOKDATE = "bookdate";
    // 期间类型
    public static final String PERIODTYPE = "periodtype";
    // 备注
    public static final String REMARK = "remark";
    // 是否核销单
    public static final String ISWRITTENOFFBILL = "iswrittenoffbill";
    // 单据内部标准计提额(本位币)
    public static final String STANDARDAMTBASE = "standardamtbase";
    // 单据体本期已计提金额(本位币)
    public static final String CURACCRUEDAMTBASE = "curaccruedamtbase";
    // 单据体上期末已计提金额(本位币)
    public static final String LASTACCRUEDAMTBASE = "lastaccruedamtbase";
    // 单据体计提金额(本位币)
    public static final String CURACCRUALAMTBASE = "curaccrualamtbase";
    // 本位币
    public static final String BASECURRENCY = "basecurrency";
    // 是否期末
    public static final String ISPERIOD = "isperiod";
    // 分组依据
    public static final String GROUPBASIS = "groupbasis";
    // 源单id
    public static final String SOURCEBILLID = "sourcebillid";
    // 策略id
    public static final String SRCSCHEMEID = "srcschemeid";
    // 源单实体
    public static final String SRCBILLENTITY = "srcbillentity";

    // 是否生成凭证
    public static final String ISVOUCHER = "isvoucher";
}
