package com.ca.codesv.api;

/**
 * Holds the virtual service builder of the running test, for code that cannot be handed it.
 */
public class StaticApiProvider {

    private static final StaticApiProvider INSTANCE = new StaticApiProvider();

    private volatile VirtualServiceBuilder apiInstance;

    public static StaticApiProvider getInstance() {
        return INSTANCE;
    }

    public void setApiInstance(VirtualServiceBuilder apiInstance) {
        this.apiInstance = apiInstance;
    }

    public void cleanApiInstance() {
        this.apiInstance = null;
    }

    public VirtualServiceBuilder getApiInstance() {
        return apiInstance;
    }
}
