/*
 * Pairs one VirtualRequest with the responses that may be returned for it, and passes invocation
 * tracking, resetting and verification through to that request. Responses are only ever appended,
 * and callers read them through a read-only view.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bundles one virtualization request pojo with a list of potential response pojos. 
 */
class VirtualTransaction {

    private VirtualRequest request;

    /**
     * Starts empty, so a transaction has no responses until addResponse is called.
     */
    private List<Response> responses;

    /**
     * Creates a transaction with no responses.
     * @param request - Virtualization configuration.
     */
    VirtualTransaction(VirtualRequest request) {
        this.request = request;
        responses = new ArrayList<Response>();
    }

    /**
     * @return True if request's invocation count enabled.
     */
    boolean isVerifyingInvocationCount(){
        return request.isVerifyingInvocationCount();
    }

    /**
     * Reset invocation count.
     */
    void resetInvocationCount(){
        request.resetInvocationCount();
    }

    /**
     * @return True if request's set of response wasn't empty.
     */
    boolean isVirtualizingResponse(){
        // True as soon as one response has been added. A transaction with only a request is
        // therefore treated as not virtualizing a response.
        return responses.size() > 0;
    }

    /**
     * Add +1 to invocation count
     */
    void trackInvocation(){
        getRequest().trackInvocation();
    }

    void addResponse(Response response){
        responses.add(response);
    }

    /**
     * @return Return virtualized request instance.
     */
    VirtualRequest getRequest(){
        return request;
    }

    /**
     * @return Return an immutable list of virtualized responses.
     */
    List<Response> getResponses(){
        // The wrapper blocks changes through the returned list but still reflects responses added
        // later through addResponse.
        return Collections.unmodifiableList(responses);
    }
}
