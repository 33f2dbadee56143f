/*
 * A checked exception that carries an IabResult and uses that result's message as its own; the
 * constructors taking a response code and message build the IabResult first.
 */
package com.ralnotor.troposphere.utils.iab;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB Result (error) that this exception signals. */
    public IabResult getResult() {
        return mResult;
    }
}
