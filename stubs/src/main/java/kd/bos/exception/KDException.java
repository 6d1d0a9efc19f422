// Stand-in of the platform's exception: an error code whose message is formatted with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : MessageFormat.format(code.getMessage(), args), cause);
    }
}
