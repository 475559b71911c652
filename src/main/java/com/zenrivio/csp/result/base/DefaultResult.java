/*
 * Holds the outcome of a request: a success flag, error details and a callback to deliver it to.
 * When notifyOnResult is true, setCallback hands this result to the new callback at once, so a
 * failed result is filled and notification enabled before the caller attaches its callback.
 */
package com.zenrivio.csp.result.base;

import com.zenrivio.csp.api.contract.Callback;
import com.zenrivio.csp.api.contract.ErrorInfo;
import com.zenrivio.csp.api.contract.Flag;
import com.zenrivio.csp.api.contract.Result;

public class DefaultResult implements Result {
    protected Callback callback;
    protected Flag flag;
    protected ErrorInfo error;
    protected boolean notifyOnResult;

    /* (non-Javadoc)
     * @see com.zenrivio.csp.api.contract.Result#getCallback()
     */
    @Override
    public Callback getCallback() {
        return callback;
    }

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;

        // Calls back at once only if notifyOnResult was enabled before this call; passing null
        // here then throws NullPointerException.
        if (isNotifyOnResult()) {
            getCallback().onResult(this);
        }
    }

    public void setFlag(boolean value) {
        this.flag = new FixedFlag(value);
    }

    public void setNotifyOnResult(boolean notifyOnResult) {
        this.notifyOnResult = notifyOnResult;
    }

    @Override
    public boolean hasCallback() {
        return this.callback != null;
    }

    public Flag getFlag() {
        // An unset flag reads as false, so an unfilled result reports failure.
        if(flag == null){
            return new FixedFlag(false);
        }
        return flag;
    }

    public ErrorInfo getError() {
        return error;
    }

    public boolean isNotifyOnResult() {
        return notifyOnResult;
    }

    private class FixedFlag implements Flag {
        private boolean value;

        FixedFlag(boolean value) {
            this.value = value;
        }

        @Override
        public boolean isSet() {
            return this.value;
        }
    }
}
