/*
 * Stand-in for the Google Play billing helper's result: the store's response code, 0 for success.
 */
package com.pelsavia.FnPS.util;

public class IabResult {
    private final int mResponse;

    public IabResult(int aResponse) {
        mResponse = aResponse;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: response " + mResponse;
    }
}
