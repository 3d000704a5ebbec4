/*
 * Field-key constants for the bad-debt provision scheme form: header settings, the
 * individual-identification entry, the aging-group entry, the aging-rate entry, execution
 * settings, persisted fields, and the _e copies of group condition fields that hold actual
 * auxiliary accounting values. The same concept has a separate key per collection, e.g.
 * ACCRUALRATE and ACCRUALRATE_A, or ACCOUNT_E, ACCOUNT_G and ACCOUNT, so a lookup must use the key
 * belonging to the collection being read.
 */
package kd.fi.tac.common.consts;

/**
 * @Description: 坏账准备计提方案动态表单常量类
 */
public class BadDebtAccrueConsts {

    /**
     * 页面常量
     */

    // 坏账准备计提方案
    public static final String ID = "id";
    // 编码
    public static final String NUMBER = "number";
    // 组织
    public static final String ORG = "org";

    /**
     * MULORG is a key of its own, distinct from ORG; reading one never returns the value stored
     * under the other.
     */
    public static final String MULORG = "mulorg";

    // 账簿类型
    public static final String BOOKTYPE = "booktype";

    // 科目表
    public static final String ACCOUNTTABLE = "accounttable";

    // 个别认定明细
    public static final String ENTRY = "entry";
    // 序号
    public static final String SEQ = "seq";
    // 科目
    public static final String ACCOUNT_E = "account_e";
    // 辅助核算类型
    public static final String ASSTACTTYPE = "asstacttype";
    // 辅助核算
    public static final String ASSTACT = "asstact";
    // 辅助核算值
    public static final String ASSTACTVALUE = "asstactvalue";
    // 辅助核算值显示文字
    public static final String ASSTACTVALUE_TAG = "asstactvalue_tag";
    // 计提比例
    public static final String ACCRUALRATE = "accrualrate";
    // 认定原因
    public static final String INDIVIDUALREASON = "individualreason";

    // 按账龄组合
    public static final String GROUPENTRY = "groupentry";

    // 科目(按账龄组合)
    public static final String ACCOUNT_G = "account_g";
    // 组合条件
    public static final String CONDITIONDESC = "conditiondesc";
    // 组合条件值
    public static final String CONDITION = "condition";
    // 组合条件值显示字符
    public static final String CONDITION_TAG = "condition_tag";
    // 组合名称
    public static final String AGINGGROUP_G = "aginggroup_g";
    // 坏账准备计提比例JSON
    public static final String ACCRUALRATEJSON = "accrualratejson";
    // 坏账计提方案_账龄组
    public static final String AGINGGROUP = "aginggroup";

    // 坏账计提方案_账龄计提比例
    public static final String AGINGENTRY = "agingentry";
    // 区间
    public static final String SECTION = "section";
    // 是否超过
    public static final String ISDAYMORE = "isdaymore";
    // 起始天
    public static final String STARTDAY = "startday";
    // 截止天
    public static final String ENDDAY = "endday";
    // 截止年
    public static final String ENDYEAR = "endyear";
    // 计提比例
    public static final String ACCRUALRATE_A = "accrualrate_a";

    // 期间
    public static final String PERIOD = "period";
    // 账龄起始日期
    public static final String AGINGSTARTDATE = "agingstartdate";
    // 计提方式
    public static final String MODE = "mode";
    // 计提频率
    public static final String FREQUENCY = "frequency";
    // 计提科目
    public static final String ACCOUNT = "account";
    // 是否期末
    public static final String ISPERIOD = "isperiod";
    // 执行状态
    public static final String EXECSTATUS = "execstatus";
    // 期间类型
    public static final String PERIODTYPE = "periodtype";
    // 上期间
    public static final String PREPERIOD = "preperiod";
    // 红字单是否自动审核
    public static final String REDBILLAUTOAUDIT = "redbillautoaudit";

    /**
     * 持久化字段
     */
    public static final String NAME = "name";
    /**
     * These keys have no descriptions of their own; each value is the constant's name in lower
     * case, as everywhere in this class.
     */
    public static final String STATUS = "status";
    public static final String MASTERID = "masterid";
    public static final String CREATOR = "creator";
    public static final String ENABLE = "enable";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";
    /**
     * CREATETIME and MODIFYTIME are separate keys from CREATOR and MODIFIER, so time and person
     * are stored under different fields.
     */
    public static final String CREATETIME = "createtime";
    // 策略id
    public static final String SRCSCHEMEID = "srcschemeid";

    /**
     * 辅助核算实际值保存字段
     */
    // 组合条件(辅助核算实际值)
    public static final String CONDITIONDESC_E = "conditiondesc_e";
    // 组合条件值(辅助核算实际值)
    public static final String CONDITION_E = "condition_e";
    // 组合条件值显示字符(辅助核算实际值)
    public static final String CONDITION_E_TAG = "condition_e_tag";
}
