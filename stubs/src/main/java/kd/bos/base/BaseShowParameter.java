// Stand-in for the host platform (kd.bos API): opens the edit form of a basedata record.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
