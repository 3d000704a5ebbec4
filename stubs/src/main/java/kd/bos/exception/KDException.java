// Stand-in for the host platform (kd.bos API): the host's unchecked exception, carrying an error code and
// the arguments that fill the code's message.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** the code of an exception made from a bare message */
    static final String MESSAGE_CODE = "bos.exception";

    private final ErrorCode errorCode;
    private final Object[] args;

    /** an exception from a bare message: the error code's message is that text and there are no arguments */
    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode(MESSAGE_CODE, message);
        this.args = new Object[0];
    }

    /** the message is the error code's message with the arguments filled into its placeholders */
    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** the arguments given with the error code (never null) */
    public Object[] getArgs() {
        return args;
    }

    static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String message = errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
