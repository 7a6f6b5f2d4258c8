/*
 * A checked exception that pairs an ERROR code with the GSODataCall it concerns, so that a handler
 * can read both after catching it. The four constructors mirror Exception's message and cause
 * forms and differ only in what they pass to super, and each one stores the error and call exactly
 * as given.
 */
package com.renladex.gsoclient.Data;

public class GSODataException extends Exception {
    private static final long serialVersionUID = -7285478500910559089L;

    private GSODataError.ERROR _error;
    public GSODataError.ERROR error() { return _error; }

    private GSODataCall _call;
    public GSODataCall call() { return _call; }

    public GSODataException(GSODataError.ERROR aError, GSODataCall aCall) {
        super();
        _error = aError;
        _call = aCall;
    }

    public GSODataException(GSODataError.ERROR aError, GSODataCall aCall, String message) {
        super(message);
        _error = aError;
        _call = aCall;
    }

    public GSODataException(GSODataError.ERROR aError, GSODataCall aCall, String message, Throwable cause) {
        super(message, cause);
        _error = aError;
        _call = aCall;
    }

    public GSODataException(GSODataError.ERROR aError, GSODataCall aCall, Throwable cause) {
        super(cause);
        _error = aError;
        _call = aCall;
    }

}
