package com.alrotec.api;

public abstract class WebServiceResponseProcessor {

    /**
     * Receives statuses 200 to 399 and 432 to 499, on the main thread.
     */
    public abstract void processResults(WebServiceResponse response);
    /**
     * Receives 400 to 431, and may receive null.
     */
    public abstract void processFailedResponse(WebServiceResponse response);

}
