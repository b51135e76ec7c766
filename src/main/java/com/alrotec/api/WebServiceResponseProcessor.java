package com.alrotec.api;

public abstract class WebServiceResponseProcessor {

    /**
     * Receives statuses 200 to 399, on the main thread.
     */
    public abstract void processResults(WebServiceResponse response);
    /**
     * Receives every other status, including 0 when the request failed, and may receive null.
     */
    public abstract void processFailedResponse(WebServiceResponse response);

}
