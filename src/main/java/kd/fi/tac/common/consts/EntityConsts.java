/*
 * Lists entity identifiers as string constants, so code refers to an entity by a named key instead
 * of a literal. Each value is its constant name in lower case, which lets a constant and its
 * entity be found by the same text. Most identifiers carry the tac_ prefix. The bd_ and ai_
 * identifiers sit in their own blank-line groups, and the commented tac_ group at the end follows
 * them.
 */
package kd.fi.tac.common.consts;

public class EntityConsts {

    public static final String TAC_CONFIGINFO = "tac_configinfo";
    public static final String TAC_ACCRUALAGING = "tac_accrualaging";
    public static final String TAC_DIMENSION = "tac_dimension";
    public static final String TAC_ACCOUNT = "tac_account";
    public static final String TAC_BOOK = "tac_book";
    public static final String TAC_STARTPERIOD = "tac_startperiod";
    public static final String TAC_BIZRECORD = "tac_bizrecord";
    public static final String TAC_BALANCE = "tac_balance";
    public static final String TAC_BIZVERIFYRECORD = "tac_bizverifyrecord";
    public static final String TAC_VERIFYSCHEMERULE = "tac_verifyschemerule";
    public static final String TAC_VERIFYSCHEME = "tac_verifyscheme";
    public static final String TAC_VERIFYLOG = "tac_verifylog";
    /**
     * SCH_SCHEDULE, GL_ACCOUNTBOOK and BD_ACCOUNTVIEW sit among the tac_ keys even though they
     * carry other prefixes.
     */
    public static final String SCH_SCHEDULE = "sch_schedule";
    public static final String TAC_MANUALVERIFY = "tac_manualverify";
    public static final String TAC_QUERYSCHEME = "tac_queryscheme";
    public static final String GL_ACCOUNTBOOK = "gl_accountbook";
    public static final String BD_ACCOUNTVIEW = "bd_accountview";
    public static final String TAC_BATCHSERVICECFG = "tac_batchservicecfg";
    public static final String TAC_BATCHEXECLOG = "tac_batchexeclog";
    public static final String TAC_PROGRESS = "tac_progress";
    public static final String TAC_SIMPROGRESS = "tac_simprogress";

    public static final String BD_PERIOD_TYPE = "bd_period_type";
    public static final String BD_PERIOD = "bd_period";
    public static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";

    public static final String AI_DAPTRACKER = "ai_daptracker";

    public static final String BD_ASSTACTTYPE = "bd_asstacttype";

    public static final String BD_CURRENCY = "bd_currency";
    public static final String BD_CUSTOMER = "bd_customer";
    public static final String BD_SUPPLIER = "bd_supplier";

    // 坏账准备设置单
    public static final String TAC_BADPREBILL = "tac_badprebill";
    // 坏账计提方案
    public static final String TAC_BADDEBTACCRUE = "tac_baddebtaccrue";
    // 重分类方案
    public static final String TAC_RECLASSSCHEME = "tac_reclassscheme";
    // 调账调汇
    public static final String TAC_ADJEXCH = "tac_adjexch";
    //调账调汇单
    public static final String TAC_ADJEXCHBILL="tac_adjexchbill";
    // 修改已结账期间单据
    public static final String TAC_MODIFYPERIOD = "tac_modifyperiod";
    //重分类底稿
    public static final String TAC_RECLASSRECORD = "tac_reclassrecord";
    //重分类
    public static final String TAC_RECLASS = "tac_reclass";
}
