// Stand-in for the host's type of the same name: the host that loads the plug-in brings the real one.
package com.valtarex.mtp.core.model.exception;

import org.springframework.http.HttpStatus;

/** An error that the host answers with the given HTTP status; the message is the message key. */
public class MtpRuntimeException extends RuntimeException {

    private final HttpStatus status;

    public MtpRuntimeException(Throwable cause, HttpStatus status, String messageKey, Object... args) {
        super(messageKey, cause);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
