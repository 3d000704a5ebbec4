/*
 * Shared settings: slice size 64, the system type string, and the fi database route.
 */
package kd.fi.tac.common.consts;

import kd.bos.db.DBRoute;

/**
 * 公共配置常量
 */
public class ConfigConsts {

    /**
     * 服务集合切片大小
     */
    public static final int COLLSIZES = 64;

    public static final String systemType = "fi-tac";

    public static final DBRoute FI = new DBRoute("fi");

}
