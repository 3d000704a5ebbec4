/*
 * Tests BizExecOrderHelper's default order of business steps. getNextNodes(1L, 1L, key) returns
 * the nodes that come after the step with that key, in order, each carrying a "bizKey".
 * getCurrentNode looks up a single node by its key alone. An unknown or empty key gives an empty
 * list or null.
 */
package kd.fi.tac.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.tac.common.enums.TacBizEnum;

/**
 * Both tests use TacBizEnum values, so the assertions follow the order built into the helper.
 */
class BizExecOrderHelperTest {

    @Test
    void stepsAfterOneComeInTheDefaultOrder() {
        // The steps after ADJEXCH must be RECLASS and then OFFSET, in that order. OFFSET is the
        // last step, so nothing follows it.
        List<Object> next = BizExecOrderHelper.getNextNodes(1L, 1L, TacBizEnum.ADJEXCH.getValue()).stream()
                .map(node -> node.get("bizKey")).collect(Collectors.toList());
        assertEquals(List.of(TacBizEnum.RECLASS.getValue(), TacBizEnum.OFFSET.getValue()), next);
        assertTrue(BizExecOrderHelper.getNextNodes(1L, 1L, TacBizEnum.OFFSET.getValue()).isEmpty());
        assertTrue(BizExecOrderHelper.getNextNodes(1L, 1L, "unknown").isEmpty());
    }

    @Test
    void currentNodeIsFoundByKeyOnly() {
        // Looking up by key alone returns the matching node. An empty or unknown key returns null
        // instead of throwing.
        Map<String, Object> node = BizExecOrderHelper.getCurrentNode(TacBizEnum.BADDEBTACCRUE.getValue());
        assertEquals(TacBizEnum.BADDEBTACCRUE.getValue(), node.get("bizKey"));
        assertNull(BizExecOrderHelper.getCurrentNode(""));
        assertNull(BizExecOrderHelper.getCurrentNode("unknown"));
    }
}
