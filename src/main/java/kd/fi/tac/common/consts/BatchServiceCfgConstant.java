package kd.fi.tac.common.consts;

/**
 * 批量服务配置的实体常量定义类
 * 
 */
public class BatchServiceCfgConstant {

    /**
     * 表单id
     */
    public static final String ID  = "id";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 主要处理类型
     */
    public static final String MAINPROCESSOR = "mainprocessor";
    /**
     * 单批处理程序
     */
    public static final String BATCHEXECUTOR = "batchexecutor";
    /**
     * 单批处理规模
     */
    public static final String BATCHCOUNT = "batchcount";
    /**
     * 是否回滚
     */
    public static final String MAINROLLBACK = "mainrollback";
    /**
     * 执行方式
     */
    public static final String EXECUTEMODE = "executemode";
    /**
     * 最大并行度
     */
    public static final String MAXPARALLEL = "maxparallel";
    /**
     * 主执行方式
     */
    public static final String MAINEXECUTEMODE = "mainexecmode";
    /**
     * 最大调度线程数
     */
    public static final String MAXSCHEDULE = "maxschedule";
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
