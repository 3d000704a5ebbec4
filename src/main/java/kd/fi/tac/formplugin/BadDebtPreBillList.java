/*
 * Empty list plugin; all behaviour comes from TacBillCommonList.
 */
package kd.fi.tac.formplugin;

import kd.fi.tac.formplugin.common.TacBillCommonList;

public class BadDebtPreBillList extends TacBillCommonList {

}
