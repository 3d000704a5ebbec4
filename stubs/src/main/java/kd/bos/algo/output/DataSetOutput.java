// Stand-in for the host platform (kd.bos API): an AlgoX output kept by the job session under a generated id,
// read back with JobSession.readDataSet(id) after the commit.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private final String id = "out-" + UUID.randomUUID();

    /** the layout of the rows the job writes is not kept: the session keeps the rows with their own layout */
    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
