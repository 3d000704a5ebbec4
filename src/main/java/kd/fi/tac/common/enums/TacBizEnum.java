/*
 * The tax-accounting business steps and their reverse steps. The value is the bizKey of the
 * BizExecOrderHelper nodes (joined with '-' into an order string, so it holds no '-'); the name is
 * the text put into messages and stored as the business name of a mutex lock; the simple name is
 * the shorter text used for the permission item in permission messages. getName(String) finds the
 * name of a value, or null for an unknown value.
 */
package kd.fi.tac.common.enums;

public enum TacBizEnum {
    /**
     * 坏账计提
     */
    BADDEBTACCRUE("baddebtaccrue", "坏账计提", "计提"),
    /**
     * 反坏账计提
     */
    UNBADDEBTACCRUE("unbaddebtaccrue", "反坏账计提", "反计提"),
    /**
     * 期末调汇
     */
    ADJEXCH("adjexch", "期末调汇", "调汇"),
    /**
     * 反期末调汇
     */
    UNADJEXCH("unadjexch", "反期末调汇", "反调汇"),
    /**
     * 重分类
     */
    RECLASS("reclass", "重分类", "重分类"),
    /**
     * 反重分类
     */
    UNRECLASS("unreclass", "反重分类", "反重分类"),
    /**
     * 往来抵销
     */
    OFFSET("offset", "往来抵销", "抵销"),
    /**
     * 反往来抵销
     */
    UNOFFSET("unoffset", "反往来抵销", "反抵销"),
    /**
     * 手工核销
     */
    MANUALVERIFY("manualverify", "手工核销", "核销"),
    /**
     * 核销方案执行
     */
    VERIFYSCHEME("verifyscheme", "核销方案执行", "核销");

    private final String value;
    private final String name;
    private final String simpleName;

    TacBizEnum(String value, String name, String simpleName) {
        this.value = value;
        this.name = name;
        this.simpleName = simpleName;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    /**
     * 根据业务标识取业务名称
     *
     * @param value 业务标识
     * @return 业务名称，没有对应业务时为null
     */
    public static String getName(String value) {
        for (TacBizEnum bizEnum : values()) {
            if (bizEnum.value.equals(value)) {
                return bizEnum.name;
            }
        }
        return null;
    }
}
