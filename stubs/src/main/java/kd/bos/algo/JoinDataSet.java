// Stand-in for the host platform (kd.bos API): a join under construction; on(...) adds an equality of a left
// and a right field, select(...) names the output columns, finish() gives the joined DataSet.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** Fields or expressions over either side (a name found on both sides means the left one). */
    JoinDataSet select(String[] fields);

    /** Fields or expressions of the left side, then of the right side. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
