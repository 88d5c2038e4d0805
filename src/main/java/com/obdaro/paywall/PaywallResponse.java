package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;

/**
 * The answer to a request for one article, with the meter as it stands after the request.
 */
public class PaywallResponse {

    public enum Result {
        /** Not counted: the user is authorized, or the article was already counted this period. */
        ALLOWED,
        /** Counted on the meter, which was still under its limit. */
        ALLOWED_BY_METER,
        /** The meter has reached its limit. */
        DENIED_BY_METER
    }

    private final Result requestResult;
    private final MeterStatus meterStatus;

    public PaywallResponse(Result requestResult, MeterStatus meterStatus) {
        this.requestResult = requestResult;
        this.meterStatus = meterStatus;
    }

    public Result getRequestResult() {
        return requestResult;
    }

    public MeterStatus getMeterStatus() {
        return meterStatus;
    }
}
