// Stand-in for the host platform (kd.bos API): one message of an operation about one row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
