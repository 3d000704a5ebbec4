// Stand-in for the host platform (kd.bos API): the kinds of join of DataSet.join.
package kd.bos.algo;

public enum JoinType {
    INNER,
    LEFT,
    RIGHT,
    FULL
}
