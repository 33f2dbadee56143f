// Plain stand-in for the in-app billing sample helper that GooglePlayStore is written against (the
// billing service is not rebuilt): the result of a billing call, 0 for success.
package com.ralnotor.troposphere.utils.iab;

public class IabResult {
    private final int response;
    private final String message;

    /**
     * Unlike the sample, adds no response description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
