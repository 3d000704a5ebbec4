// Stand-in for the host platform (kd.bos API): the host's own error codes that the plug-ins raise.
package kd.bos.exception;

public class BosErrorCode {

    /** raised with the text of the failure as its one argument */
    public static final ErrorCode metaNotFound = new ErrorCode("bos.metaNotFound", "%s");

    private BosErrorCode() {
    }
}
