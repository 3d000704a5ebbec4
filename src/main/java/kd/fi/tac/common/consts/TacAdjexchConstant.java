/*
 * Defines the field keys of an exchange-adjustment entity as string constants. Header keys cover
 * organisation, book type, period, accounting table, account, currencies, rate settings and
 * execution options, entry keys cover the period preview rows, and audit keys come last. Six
 * dotted paths are built from ORG, BOOKTYPE and PERIOD, so ORGID resolves to "org.id" and
 * PERIODNAME to "period.name".
 */
package kd.fi.tac.common.consts;

/**
 * The dotted paths are constant expressions built from the base constants, so changing ORG also
 * changes ORGID and ORGNAME. MULORG and ORG are separate keys, and only ORG has derived paths.
 * Among the entry keys, only CURRENCY_E and BASECURRENCY_E carry the _e suffix; QUOTATION and
 * EXRATE have none.
 */
public class TacAdjexchConstant {
    /** 单据ID */
    public static final String ID = "id";

    /** 核算组织 */
    public static final String MULORG = "mulorg";

    /** 账簿类型 */
    public static final String BOOKTYPE = "booktype";

    /** 期间类型 */
    public static final String PERIODTYPE = "periodtype";

    /** 期间 */
    public static final String PERIOD = "period";

    /** 基础设置 */
    public static final String ACCOUNTTABLE = "accounttable";

    /** 科目 */
    public static final String ACCOUNT = "account";

    /** 默认本位币 */
    public static final String BASECURRENCY = "basecurrency";

    /** 汇率类型 */
    public static final String EXRATETABLE = "exratetable";

    /** 汇率调入模式 */
    public static final String EXRATEMODE = "exratemode";

    /** 调账调汇日期 */
    public static final String ADJEXCHDATE = "adjexchdate";

    /** 调整频率 */
    public static final String FREQUENCY = "frequency";

    /** 调整方式 */
    public static final String MODE = "mode";

    /** 冲销单据自动审核反审核 */
    public static final String REDBILLAUTOAUDIT = "redbillautoaudit";

    /** 是否期间调整 */
    public static final String ISPERIOD = "isperiod";

    /** 执行状态 */
    public static final String EXECSTATUS = "execstatus";

    /** 期间预览明细分录 */
    public static final String ENTRY = "entry";

    /** 分录序号 */
    public static final String SEQ = "seq";

    /** 币别 */
    public static final String CURRENCY_E = "currency_e";

    /** 对方货币（本位币） */
    public static final String BASECURRENCY_E = "basecurrency_e";

    /** 报价方式 */
    public static final String QUOTATION = "quotation";

    /** 汇率 */
    public static final String EXRATE = "exrate";

    /** 所属组织 */
    public static final String ORG = "org";

    /** 来源方案ID */
    public static final String SRCSCHEMEID = "srcschemeid";

    /** 创建人 */
    public static final String CREATOR = "creator";

    /** 修改者 */
    public static final String MODIFIER = "modifier";

    /** 创建时间 */
    public static final String CREATETIME = "createtime";

    /** 修改时间 */
    public static final String MODIFYTIME = "modifytime";

    /** 所属组织id */
    public static final String ORGID = ORG + ".id";

    /** 所属组织名称 */
    public static final String ORGNAME = ORG + ".name";

    /** 账簿类型id */
    public static final String BOOKTYPEID = BOOKTYPE + ".id";

    /** 账簿类型名称 */
    public static final String BOOKTYPENAME = BOOKTYPE + ".name";

    /** 期间id */
    public static final String PERIODID = PERIOD + ".id";

    /** 期间名称 */
    public static final String PERIODNAME = PERIOD + ".name";
}
