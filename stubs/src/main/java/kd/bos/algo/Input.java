// Stand-in for the host platform (kd.bos API): a source of rows for an AlgoX job.
package kd.bos.algo;

public interface Input {
}
