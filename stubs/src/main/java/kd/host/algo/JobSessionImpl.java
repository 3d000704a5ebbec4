// Stand-in for the host platform: an AlgoX job run in process. fromInput gives the union of the inputs'
// queries; outputs are kept by id, and the commit reads their rows so that readDataSet gives them back.
package kd.host.algo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

public final class JobSessionImpl implements JobSession {
    private final String name;
    private final Map<String, DataSet> pending = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new LinkedHashMap<>();

    public JobSessionImpl(String name) {
        this.name = name;
    }

    @Override
    public DataSetX fromInput(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("Job " + name + ": fromInput needs at least one input");
        }
        DataSet all = null;
        for (Input input : inputs) {
            if (!(input instanceof OrmInput)) {
                throw new UnsupportedOperationException("Job " + name + ": input type "
                        + input.getClass().getName() + " is not supported");
            }
            DataSet one = DataSets.fromOrm((OrmInput) input);
            all = all == null ? one : all.union(one);
        }
        return new Rows(all);
    }

    @Override
    public void commit(long timeout, TimeUnit unit) {
        for (Map.Entry<String, DataSet> entry : pending.entrySet()) {
            DataSet dataSet = entry.getValue();
            // reads the rows now, as the job would write them to its output
            dataSet.isEmpty();
            results.put(entry.getKey(), dataSet);
        }
        pending.clear();
    }

    @Override
    public DataSet readDataSet(String outputId) {
        DataSet dataSet = results.get(outputId);
        if (dataSet == null) {
            throw new IllegalStateException("Job " + name + ": no committed output " + outputId);
        }
        return dataSet;
    }

    private final class Rows implements DataSetX {
        private final DataSet dataSet;

        Rows(DataSet dataSet) {
            this.dataSet = dataSet;
        }

        @Override
        public RowMeta getRowMeta() {
            return dataSet.getRowMeta();
        }

        @Override
        public void output(DataSetOutput output) {
            pending.put(output.getId(), dataSet);
        }
    }
}
