package kd.fi.tac.common.consts;

/**
 * 重分类-余额表的实体常量定义类
 */
public class TacBalanceConstant {

    /** 表单id */
    public static final String ID = "id";
    /** 单据创建人 */
    public static final String CREATOR = "creator";
    /** 所属组织 */
    public static final String ORG = "org";
    /** 所属组织id */
    public static final String ORGID = ORG + ".id";
    /** 所属组织名称 */
    public static final String ORGNAME = ORG + ".name";
    /** 账簿类型 */
    public static final String BOOKTYPE = "booktype";
    /** 账簿类型id */
    public static final String BOOKTYPEID = BOOKTYPE + ".id";
    /** 账簿类型名称 */
    public static final String BOOKTYPENAME = BOOKTYPE + ".name";
    /** 业务日期 */
    public static final String BIZDATE = "bizdate";
    /** 到期日 */
    public static final String DUEDATE = "duedate";
    /** 客户 */
    public static final String CUSTOMER = "customer";
    /** 供应商 */
    public static final String SUPPLIER = "supplier";
    /** 用户 */
    public static final String USER = "user";
    /** 创建时间 */
    public static final String CREATETIME = "createtime";
    /** 来源单据 */
    public static final String SRCBILLID = "srcbillid";
    /** 来源单据分录 */
    public static final String SRCBILLENTRYID = "srcbillentryid";
    /** 来源单据号 */
    public static final String SRCBILLNO = "srcbillno";
    /** 账簿日期 */
    public static final String BOOKDATE = "bookdate";
    /** 物料 */
    public static final String MATERIAL = "material";
    /** 项目 */
    public static final String PROJECT = "project";
    /** 业务类型 */
    public static final String BIZTYPE = "biztype";
    /** 费用承担方 */
    public static final String BEBANK = "bebank";
    /** 单据币别 */
    public static final String CURRENCY = "currency";
    /** 单据本位币金额 */
    public static final String AMOUNT = "amount";
    /** 单据汇率 */
    public static final String EXCHANGERATE = "exchangerate";
    /** 报价方式 */
    public static final String QUOTATION = "quotation";
    /** 单据本位币 */
    public static final String BASECURRENCY = "basecurrency";
    /** 业务单据本位币金额 */
    public static final String AMOUNTBASE = "amountbase";
    /** 来源单据所属实体 */
    public static final String SRCBILLENTITY = "srcbillentity";
    /** 单据源类型 */
    public static final String SRCTYPE = "srctype";
    /** 合同号 */
    public static final String CONBILLNO = "conbillno";
    /** 订单号 */
    public static final String ORDERBILLNO = "orderbillno";
    /** 来源单据分录序号/行号 */
    public static final String SRCBILLENTRYNO = "srcbillentryno";
    /** 科目 */
    public static final String ACCOUNT = "account";
    /** 部门 */
    public static final String DEPARTMENT = "department";
    /** 修改人 */
    public static final String MODIFIER = "modifier";
    /** 修改时间 */
    public static final String MODIFYTIME = "modifytime";
    /** 记账币别 */
    public static final String ACCCURRENCY = "acccurrency";
    /** 损益结转期末调整后余额（外币金额） */
    public static final String BALANCE = "balance";
    /** 记账币别本位币 */
    public static final String ACCBASECUR = "accbasecur";
    /** 损益结转期末调整后余额（本币金额） */
    public static final String BALBASE = "balbase";
    /** 计提期间类型 */
    public static final String PERIODTYPE = "periodtype";
    /** 计提期间 */
    public static final String PERIOD = "period";
    /** 计提期间id */
    public static final String PERIODID = PERIOD + ".id";
    /** 计提期间名称 */
    public static final String PERIODNAME = PERIOD + ".name";
    /** 汇率表现汇率 */
    public static final String ADJRATE = "adjrate";
    /** 未实现汇兑损益 */
    public static final String UNREAFXLOSS = "unreafxloss";
    /** 期末调整后余额（本币金额） */
    public static final String ADJBALBASE = "adjbalbase";
    /** 重分类科目 */
    public static final String RCLACCOUNT = "rclaccount";
    /** 重分类借贷方向 */
    public static final String RCLBALDC = "rclbaldc";
    /** 重分类本期发生额（外币金额） */
    public static final String RCLBALANCE = "rclbalance";
    /** 重分类记账币别 */
    public static final String RCLCURRENCY = "rclcurrency";
    /** 重分类累计发生额（外币金额） */
    public static final String RCLBALBASE = "rclbalbase";
    /** 重分类累计抵消金额（本币金额） */
    public static final String OFFSETAMTBASE = "offsetamtbase";
    /** 抵消计算本期发生额（外币金额） */
    public static final String OFFSETBALANCE = "offsetbalance";
    /** 抵消计算累计发生额（本币金额） */
    public static final String OFFSETBALBASE = "offsetbalbase";
    /** 期末初提金额（外币金额）*/
    public static final String ACCRUEDAMT = "accruedamt";
    /** 期末计抵金额（本币金额） */
    public static final String ACCAMTBASE = "accamtbase";
    /** 期末暂估金额（外币金额） */
    public static final String NEB = "neb";
    /** 期末暂估金额（本币金额） */
    public static final String NEBBASE = "nebbase";
    /** 是否期间调整 */
    public static final String ISPERIOD = "isperiod";
    /** 期末调整方向 */
    public static final String BALANCEDC = "balancedc";
    /**  累计抵消金额（本币金额） */
    public static final String OFFSETAMT = "offsetamt";
    /**  期末预提累计金额（外币金额） */
    public static final String ACUMACCAMT = "acumaccamt";
    /**  期末预提累计金额（本币金额） */
    public static final String ACUMACCAMTBASE = "acumaccamtbase";
    /** 调整报价方式 */
    public static final String ADJQUOTATION = "adjquotation";
    /**  原始业务单据id */
    public static final String BIZRECORDID = "bizrecordid";
    /**  期末余额（外币金额）单据分录维度科目币别 */
    public static final String VERIFYBALANCE = "verifybalance";
    /**  期末余额（外本币金额）单据分录维度 */
    public static final String VERIFYBALBASE = "verifybalbase";

}
