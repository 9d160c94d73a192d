// Stand-in for the OpenTok SDK's OpentokError (see Session.java for why): an error code and message,
// public so a run can report session, subscriber and publisher errors.
package com.opentok.android;

public class OpentokError {
    public enum ErrorCode {
        /**
         * Only three of OpenTok's many error codes.
         */
        UnknownError(-1), ConnectionFailed(1006), ConnectionDropped(1022);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getErrorCode() {
            return code;
        }
    }

    private final ErrorCode errorCode;
    private final String message;

    public OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
