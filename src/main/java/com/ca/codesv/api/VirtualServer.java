package com.ca.codesv.api;

import java.util.List;

/**
 * All virtual servers of a test.
 */
public interface VirtualServer extends VirtualServiceBuilder {

    void start();

    void stop();

    void resetAll();

    List<Verification> getVerifications();
}
