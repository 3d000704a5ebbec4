// Stand-in for the host platform (kd.bos API): one AlgoX job: inputs become a DataSetX, outputs are kept by id
// and can be read back as DataSets once the job is committed.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface JobSession {

    /** The rows of all inputs together (inputs must give the same columns). */
    DataSetX fromInput(Input... inputs);

    /** Runs the job: every output gets its rows. */
    void commit(long timeout, TimeUnit unit);

    DataSet readDataSet(String outputId);
}
