/*
 * Field-key constants for the adjexchbill bill, used as names when reading or writing its header,
 * entry and subentry fields, including foreign-currency balances, base-currency balances and gain
 * or loss amounts.
 */
package kd.fi.tac.common.consts;

/**
 * Holds only String constants, and each value is the constant's own name in lower case, e.g.
 * BALBASE_SUB is "balbase_sub", so changing a value changes the key every caller reads.
 */
public class AdjexchbillConstant {

	// ----------------------------adjexchbill---------------------
	// 主键
	public static final String ID = "id";
	public static final String BILLNO = "billno";

	/**
	 * Status and audit keys for the bill header; they carry no descriptions here, the names stand
	 * as the keys.
	 */
	public static final String BILLSTATUS = "billstatus";
	public static final String CREATOR = "creator";
	public static final String MODIFIER = "modifier";
	public static final String AUDITOR = "auditor";
	public static final String AUDITDATE = "auditdate";
	public static final String MODIFYTIME = "modifytime";
	public static final String CREATETIME = "createtime";

	public static final String ORG = "org";
	/**
	 * ENTRY and SUBENTRY name collections, while the dimension keys listed after them name fields
	 * of the subentry rows.
	 */
	public static final String ENTRY = "entry";
	public static final String SEQ = "seq";
	public static final String DIMENSIONDESC = "dimensiondesc"; // 核算维度
	public static final String SUBENTRY = "subentry";
	/**
	 * CUSTOMER through BEBANK are the dimension keys available on a subentry row, each stored
	 * under its plain name with no suffix.
	 */
	public static final String CUSTOMER = "customer";
	public static final String SUPPLIER = "supplier";
	public static final String USER = "user";
	public static final String DEPARTMENT = "department";
	public static final String MATERIAL = "material";
	public static final String PROJECT = "project";
	public static final String BIZTYPE = "biztype";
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
	// 源单实体
	public static final String SRCBILLENTITY = "srcbillentity";
	// 源单ID
	public static final String SRCBILLID = "srcbillid";
	// 源单分录id
	public static final String SRCBILLENTRYID = "srcbillentryid";
	// 外币余额单据体id
	public static final String BALANCEID = "balanceid";
	// 科目
	public static final String ACCOUNT_SUB = "account_sub";
	// 到期日期
	public static final String SRCDUEDATE = "srcduedate";
	// 外币余额
	public static final String BALANCE_SUB = "balance_sub";
	// 本位币余额
	public static final String BALBASE_SUB = "balbase_sub";
	// 本币上期损益
	public static final String LASTGAINLOSS_SUB = "lastgainloss_sub";
	// 本币本期损益
	public static final String CURGAINLOSS_SUB = "curgainloss_sub";
	// 币别
	public static final String CURRENCY_SUB = "currency_sub";
	// 本位币
	public static final String BASECURRENCY_SUB = "basecurrency_sub";

	/**
	 * Entry-level keys mostly end in _e, mirroring the _sub keys of the subentry, e.g. BALANCE_E
	 * beside BALANCE_SUB, so a lookup must use the suffix of the row type being read.
	 */
	public static final String ACCOUNT = "account";
	public static final String CURRENCY_E = "currency_e";
	public static final String BASECURRENCY_E = "basecurrency_e";
	/**
	 * QUOTATION and EXCHANGERATE carry no suffix even though they sit with the entry keys.
	 */
	public static final String QUOTATION = "quotation";
	public static final String BALANCE_E = "balance_e";
	public static final String BALBASE_E = "balbase_e";
	public static final String LASTGAINLOSS_E = "lastgainloss_e";
	public static final String CURGAINLOSS_E = "curgainloss_e";
	public static final String EXCHANGERATE = "exchangerate";
	// 期间
	public static final String PERIOD = "period";
	// 账簿类型
	public static final String BOOKTYPE = "booktype";
	// 业务日期
	public static final String BIZDATE = "bizdate";
	// 记账日期
	public static final String BOOKDATE = "bookdate";
	// 备注
	public static final String REMARK = "remark";
	// 是否核销单
	public static final String ISWRITTENOFFBILL = "iswrittenoffbill";
	// 本位币
	public static final String BASECURRENCY = "basecurrency";
	// 汇率表
	public static final String EXRATETABLE = "exratetable";
	// 本币上期损益
	public static final String LASTGAINLOSS = "lastgainloss";
	// 本币本期损益
	public static final String CURGAINLOSS = "curgainloss";
	// 是否期末
	public static final String ISPERIOD = "isperiod";
	// 源单Id
	public static final String SOURCEBILLID = "sourcebillid";
	// 期间类型
	public static final String PERIODTYPE = "periodtype";
	// 源方案id
	public static final String SRCSCHEMEID = "srcschemeid";
}
