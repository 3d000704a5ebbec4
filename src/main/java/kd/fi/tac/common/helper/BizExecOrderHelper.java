/*
 * Describes the tax-accounting business steps (bad-debt accrual, exchange adjustment,
 * reclassification, offset) as property maps and works out the order in which they run. Each node
 * map holds the step key and name, the key and name of its reverse step, entity and table names,
 * amount and start-period field keys, and a period flag. getDefaultOrderList builds the four
 * nodes. getBizExecOrderList rearranges them into the order given by a hyphen-separated key
 * string. getNextNodes uses the built-in order string to return every step that comes after a
 * given one. Every call builds new maps, so changes a caller makes to a node do not carry over to
 * later calls.
 */
package kd.fi.tac.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.tac.common.enums.TacBizEnum;

public class BizExecOrderHelper {
	
	
	/**
	 * Returns null when the key is empty or matches no node's bizKey. Otherwise it returns the
	 * first matching node from a newly built default list.
	 */
	public static Map<String, Object> getCurrentNode(String bizKey) {
		Map<String, Object> currentNode = null;
		if (StringUtils.isEmpty(bizKey)) {
			return currentNode;
		}
		List<Map<String, Object>> bizExecOrderList = BizExecOrderHelper.getDefaultOrderList();// 业务操作列表
		for (Map<String, Object> node : bizExecOrderList) {
			if(bizKey.equals(node.get("bizKey"))) {
				currentNode = node;
				break;
			}
		}
		
		return currentNode;
	}
	
	/**
	 * 根据当前业务key，查找后续业务列表。
	 * 
	 * @param bizKey
	 * @return
	 */
	public static List<Map<String, Object>> getNextNodes(long orgId, long bookTypeId, String bizKey) {
		String bizOrderEnum = BizExecOrderHelper.getBizOrderEnum(orgId,bookTypeId);// 业务先后顺序
		List<Map<String, Object>> bizExecOrderList = BizExecOrderHelper.getBizExecOrderList(bizOrderEnum);// 业务操作列表
		List<Map<String, Object>> result = new ArrayList<>();
		// The matched node itself is left out, and only nodes after it are collected. With the
		// default order baddebt-adjexch-reclass-offset, passing the adjexch key returns the
		// reclass and offset nodes. A key that is not in the order gives an empty list.
		boolean found = false;
		for (Map<String, Object> node : bizExecOrderList) {
			if(found) {
				result.add(node);
			}
			if(bizKey.equals(node.get("bizKey"))) {
				found = true;
			}
		}
		return result;
	}
	
	/**
	 * Turns an order string into node maps in that order, using the default nodes as the source.
	 */
	public static List<Map<String, Object>> getBizExecOrderList(String bizOrderEnum) {
		List<Map<String, Object>> defaultList = getDefaultOrderList();
		Map<String, Map<String, Object>> seqToNodeMap = new HashMap<>(4);
		for (Map<String, Object> node : defaultList) {
			seqToNodeMap.put((String)node.get("bizKey"), node);
		}
		// Splits the string into keys. For example, "a-b-c" gives the keys a, b and c, and the
		// output list keeps that sequence.
		String[] bizKeyArray = bizOrderEnum.split("-");
		List<Map<String, Object>> orderedList = new ArrayList<>();
		for (String bizKey : bizKeyArray) {
			Map<String, Object> node = seqToNodeMap.get(bizKey);
			// A key with no matching node is skipped, so the result can have fewer than four
			// nodes. A key that repeats adds the same map object twice.
			if(node != null) {
				orderedList.add(node);
			}
		}
		return orderedList;
	}
	
	/**
	 * 业务可维护先后顺序，这里预留接口
	 * 当前默认：收敛-调汇-重分类-抵销
	 * 
	 * @param orgId
	 * @param bookTypeId
	 * @return
	 */
	private static String getBizOrderEnum(long orgId, long bookTypeId) {
		// orgId and bookTypeId are not used yet, so every org and book type gets the same order:
		// bad-debt accrual, exchange adjustment, reclassification, offset.
		StringBuilder bizOrderEnum = new StringBuilder();
		bizOrderEnum.append(TacBizEnum.BADDEBTACCRUE.getValue()).append('-').append(TacBizEnum.ADJEXCH.getValue()).append('-').append(TacBizEnum.RECLASS.getValue())
		.append('-').append(TacBizEnum.OFFSET.getValue());
		return bizOrderEnum.toString();
	}

	/**
	 * 默认业务操作列表
	 */
	public static List<Map<String, Object>> getDefaultOrderList() {
		// The order of this list is not the run order. Callers that need the run order pass it
		// through getBizExecOrderList.
		List<Map<String, Object>> bizExecOrderList = new ArrayList<>(4);// 业务操作列表
		bizExecOrderList.add(getAdjustNode());
		bizExecOrderList.add(getReclassNode());
		bizExecOrderList.add(getOffsetNode());
		bizExecOrderList.add(getBaddebtNode());
		return bizExecOrderList;
	}
	
	/**
	 * 调汇数据，用map封装相关属性
	 * 
	 * @return
	 */
	private static Map<String, Object> getAdjustNode() {
		Map<String, Object> adjustNode = new HashMap<String, Object>(16);
		adjustNode.put("bizKey", TacBizEnum.ADJEXCH.getValue());// 操作标识
		adjustNode.put("bizName", TacBizEnum.ADJEXCH.getName());// 操作名称
		adjustNode.put("reverseBizKey", TacBizEnum.UNADJEXCH.getValue());// 反结转业务操作标识
		adjustNode.put("reverseBizName", TacBizEnum.UNADJEXCH.getName());// 反结转业务操作名称
		adjustNode.put("basedataEntity", "tac_adjexch");// 调汇单实体
		adjustNode.put("billEntity", "tac_adjexchbill");// 调汇凭证实体
		adjustNode.put("basedatatable", "t_tac_adjexch");// 调汇单表名
		adjustNode.put("billtable", "t_tac_adjexchbill");// 调汇凭证表名
		adjustNode.put("baseamtFieldKey", "adjbalbase");// 本位币调汇金额字段
		adjustNode.put("startPeriodKey", "adjstartperiod");// 开始期间字段
		// The flag is stored as the string "true" or "false", not as a Boolean, so readers must
		// compare it as text.
		adjustNode.put("haveisperiod", "true");// 调汇单下是否有调汇凭证,用于数据控制
		return adjustNode;
	}

	/**
	 * 重分类，用map封装相关属性
	 * 
	 * @return
	 */
	private static Map<String, Object> getReclassNode() {
		Map<String, Object> reclassNode = new HashMap<String, Object>(16);
		reclassNode.put("bizKey", TacBizEnum.RECLASS.getValue());// 操作标识
		reclassNode.put("bizName", TacBizEnum.RECLASS.getName());// 操作名称
		reclassNode.put("reverseBizKey", TacBizEnum.UNRECLASS.getValue());// 反结转业务操作标识
		reclassNode.put("reverseBizName", TacBizEnum.UNRECLASS.getName());// 反结转业务操作名称
		reclassNode.put("basedataEntity", "tac_reclass");// 重分类单实体
		reclassNode.put("billEntity", "tac_reclassrecord");// 重分类凭证实体
		reclassNode.put("basedatatable", "t_tac_reclass");// 重分类单表名
		reclassNode.put("billtable", "t_tac_reclassrecord");// 重分类凭证表名
		reclassNode.put("amtFieldKey", "rclbalance");// 原币银行对账单可匹配金额字段
		reclassNode.put("baseamtFieldKey", "rclbalbase");// 本位币可匹配金额字段
		reclassNode.put("startPeriodKey", "rclstartperiod");// 开始期间字段
		reclassNode.put("haveisperiod", "false");// 重分类单是否封装期间字段,用于数据控制
		return reclassNode;
	}
	
	/**
	 * 抵销数据，用map封装相关属性
	 * 
	 * @return
	 */
	private static Map<String, Object> getOffsetNode() {
		Map<String, Object> offsetNode = new HashMap<String, Object>(16);
		offsetNode.put("bizKey", TacBizEnum.OFFSET.getValue());// 操作标识
		offsetNode.put("bizName", TacBizEnum.OFFSET.getName());// 操作名称
		offsetNode.put("reverseBizKey", TacBizEnum.UNOFFSET.getValue());// 反结转业务操作标识
		offsetNode.put("reverseBizName", TacBizEnum.UNOFFSET.getName());// 反结转业务操作名称
		offsetNode.put("basedataEntity", "tac_offset");// 抵销单实体
		offsetNode.put("basedatatable", "t_tac_offset");// 抵销单表名
		offsetNode.put("billtable", "t_tac_offsetrecord");// 抵销单凭证表
		offsetNode.put("billEntity", "tac_offsetrecord");// 抵销单凭证实体
		offsetNode.put("amtFieldKey", "offsetbalance");// 原币银行对账单可匹配金额字段
		offsetNode.put("baseamtFieldKey", "offsetbalbase");// 本位币银行对账单可匹配本位币余额字段
		offsetNode.put("startPeriodKey", "offsetstartperiod");// 开始期间字段
		offsetNode.put("haveisperiod", "false");// 抵销单是否封装期间字段,用于数据控制
		return offsetNode;
	}
	
	/**
	 * 收敛数据，用map封装相关属性
	 * 
	 * @return
	 */
	private static Map<String, Object> getBaddebtNode() {
		Map<String, Object> baddebtNode = new HashMap<String, Object>(16);
		baddebtNode.put("bizKey", TacBizEnum.BADDEBTACCRUE.getValue());// 操作标识
		baddebtNode.put("bizName", TacBizEnum.BADDEBTACCRUE.getName());// 操作名称
		baddebtNode.put("reverseBizKey", TacBizEnum.UNBADDEBTACCRUE.getValue());// 反结转业务操作标识
		baddebtNode.put("reverseBizName", TacBizEnum.UNBADDEBTACCRUE.getName());// 反结转业务操作名称
		baddebtNode.put("basedataEntity", "tac_baddebtaccrue");// 收敛单实体
		baddebtNode.put("billEntity", "tac_badprebill");
		baddebtNode.put("basedatatable", "t_tac_baddebtaccrue");// 收敛计提表
		baddebtNode.put("billtable", "t_tac_badprebill");// 收敛计提表
		baddebtNode.put("amtFieldKey", "neb");// 原币银行对账单可匹配金额字段
		baddebtNode.put("baseamtFieldKey", "nebbase");// 本位币可匹配金额字段
		baddebtNode.put("startPeriodKey", "accstartperiod");// 开始期间字段
		baddebtNode.put("haveisperiod", "true");// 收敛单是否封装期间字段,用于数据控制
		return baddebtNode;
	}
	
}
