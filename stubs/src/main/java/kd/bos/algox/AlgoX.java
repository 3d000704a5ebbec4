// Stand-in for the host platform (kd.bos API): entry point of the distributed computing jobs; here a job
// runs in process over the same database as every DataSet.
package kd.bos.algox;

import kd.host.algo.JobSessionImpl;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSessionImpl(name);
    }
}
