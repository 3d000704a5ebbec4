package kd.fi.tac.common.consts;

/**
 * 重分类-科目设置的实体常量定义类
 * 
 */
public class TacAccountConstant {

    /**
     * 表单id
     */
    public static final String ID  = "id";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 所属组织
     */
    public static final String ORG = "org";
    /**
     * 基础设置
     */
    public static final String ACCOUNTTABLE = "accounttable";
    /**
     * 科目分录
     */
    public static final String ENTRY = "entry";
    /** 
     * 分录行号
     */
    public static final String SEQ = "seq";
    /** 
     * 科目
     */
    public static final String ACCOUNT = "account";
    /**
     * 核算维度
     */
    public static final String ACCOUNTINGDIM = "accountingdim";
    /**
     * 自定义核算维度
     */
    public static final String DIYDIMENSION = "diydimension";
    /**
     * 是否部分坏账准备金科目
     */
    public static final String ISPARTDEBTACC = "ispartdebtacc";
    /**
     * 计提维度
     */
    public static final String ACCRUALDIM = "accrualdim";
    /**
     * 默认资金属性
     */
    public static final String TACFUNDS = "tacfunds";
    /**
     * 组织权限
     */
    public static final String ORGENTRY = "orgentry";
    /**
     * 适用组织
     */
    public static final String APPLYORG = "applyorg";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 状态
     */
    public static final String STATUS = "status";
    /** 
     * 创建人
     */
    public static final String CREATOR = "creator";
    /** 
     * 修改人
     */
    public static final String MODIFIER = "modifier";
    /** 
     * 是否启用
     */
    public static final String ENABLE = "enable";
    /** 
     * 创建时间
     */
    public static final String CREATETIME = "createtime";
    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";
    /** 
     * 系统ID
     */
    public static final String MASTERID = "masterid";
}
