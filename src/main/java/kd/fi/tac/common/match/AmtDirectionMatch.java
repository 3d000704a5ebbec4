/*
 * Tests whether two unverified amounts have the same or opposite signs, as the verify relation
 * requires.
 */
package kd.fi.tac.common.match;

import java.math.BigDecimal;

import kd.fi.tac.common.enums.VerifyRelationEnum;

/**
 * 方向匹配
 */
public class AmtDirectionMatch {

    public boolean match(BigDecimal mainUnVerifyAmt, BigDecimal asstUnVerifyAmt, String verifyRelation) {
        boolean matchResult = false;
        // Any relation other than SAME is treated as opposite. Zero has sign 0, so 0 against 5
        // counts as opposite.
        if (VerifyRelationEnum.SAME.getValue().equals(verifyRelation)) {
            //同向
            matchResult = mainUnVerifyAmt.signum() == asstUnVerifyAmt.signum();
        } else {
            //反向
            matchResult = mainUnVerifyAmt.signum() != asstUnVerifyAmt.signum();
        }
        return matchResult;
    }
}
