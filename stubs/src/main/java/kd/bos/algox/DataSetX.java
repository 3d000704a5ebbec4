// Stand-in for the host platform (kd.bos API): the rows of an AlgoX job, written to outputs when the job
// is committed.
package kd.bos.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public interface DataSetX {

    RowMeta getRowMeta();

    void output(DataSetOutput output);
}
