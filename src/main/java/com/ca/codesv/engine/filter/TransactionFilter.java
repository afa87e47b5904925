package com.ca.codesv.engine.filter;

import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import java.util.List;

/**
 * Rewrites the responses of a transaction for one live request.
 */
public interface TransactionFilter {

    List<Response> process(RawRequest rawRequest, Request request, List<Response> responseList);
}
