// Stand-in for the host platform (kd.bos API): a grouping under construction; each aggregate adds a column
// named after the aggregated field, finish() gives one row per group.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();
}
