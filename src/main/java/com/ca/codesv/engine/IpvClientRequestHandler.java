/*
 * Handles each intercepted client request off the calling thread. It wraps the request with the
 * bundler, transforms the raw request through the protocol and records it for later verification.
 * It then looks up a matching virtual transaction and either schedules virtual responses or tells
 * the client the response is not virtualized. Responses are copied from the transaction, passed
 * through the magic string and date filters in turn and converted back to raw form. Each is sent
 * on a shared scheduled pool at its delay, measured from the request's creation time. Any failure
 * while producing responses is logged and sent back to the client as an exception.
 */
package com.ca.codesv.engine;

import com.ca.codesv.engine.filter.MagicDateFilter;
import com.ca.codesv.engine.filter.MagicStringFilter;
import com.ca.codesv.engine.filter.TransactionFilter;
import com.ca.codesv.sdk.ClientRequest;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IpvClientRequestHandler implements ClientRequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(IpvClientRequestHandler.class);

    /**
     * Shared by every handler instance; the cached pool adds threads as requests arrive, so
     * handleClientRequest returns without waiting for processing.
     */
    private static ExecutorService requestHandlerPool = Executors.newCachedThreadPool();
    /**
     * Three threads shared by all handlers send the scheduled responses; responses that fall due
     * together beyond that wait for a free thread.
     */
    private static ScheduledExecutorService responseSender = Executors.newScheduledThreadPool(3);

    private final Protocol protocol;
    private final TransactionNavigator navigator;
    private final Bundler bundler;
    private final LiveRequestTracker liveRequestTracker;

    private final List<TransactionFilter> transactionFilters = new LinkedList<TransactionFilter>();

    IpvClientRequestHandler(Protocol protocol, TransactionNavigator navigator, Bundler bundler,
                            LiveRequestTracker liveRequestTracker) {
        this.protocol = protocol;
        this.navigator = navigator;
        this.bundler = bundler;
        this.liveRequestTracker = liveRequestTracker;

        // Filters run in the order added, magic strings first and then magic dates, and each
        // receives the previous filter's output.
        transactionFilters.add(new MagicStringFilter());
        transactionFilters.add(new MagicDateFilter());
    }

    // ======== interception processing logic =========

    @Override
    public void handleClientRequest(ClientRequest clientRequest) {
        submitRequestEvent(bundler.wrapClientRequest(clientRequest));
    }


    // === requests and responses ===

    private void submitRequestEvent(final ClientRequest clientRequest) {
        requestHandlerPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final RawRequest rawReq = clientRequest.getRequest();
                    final Request req = protocol.getRequestTransformer().transform(rawReq);
                    storeRequestForPostCallVerification(req);

                    final VirtualTransaction vtxn = findMatchingTransaction(req);

                    trackRequest(vtxn);
                    sendResponses(rawReq, vtxn, clientRequest);
                } catch (Throwable t) {
                    logger.error("Failed to produce responses for '{}'", clientRequest, t);
                    clientRequest.sendException(t);
                }
            }
        });
    }

    private void storeRequestForPostCallVerification(Request request) {
        liveRequestTracker.addTransformedRequest(request);
    }

    private VirtualTransaction findMatchingTransaction(Request req) {
        return navigator.findMatchingTransactionIfAny(req);
    }

    private void trackRequest(VirtualTransaction vtxn) {
        // A null transaction means nothing matched; only transactions with an invocation-count
        // matcher are counted.
        if ((vtxn != null) && vtxn.isVerifyingInvocationCount()) {
            vtxn.trackInvocation();
        }
    }

    private void sendResponses(RawRequest rawReq, VirtualTransaction vtxn, ClientRequest clientRequest) {
        if ((vtxn != null) && (vtxn.isVirtualizingResponse())) {
            scheduleResponses(rawReq, vtxn, clientRequest);
        } else {
            // Reached both when nothing matched and when the matched transaction does not
            // virtualize responses.
            clientRequest.responseNotVirtualized();
        }
    }

    private void scheduleResponses(RawRequest rawRequest, VirtualTransaction vtxn, ClientRequest client) {
        List<RawResponse> prepareResponses = prepareResponses(rawRequest, vtxn);
        for (RawResponse rsp : prepareResponses) {
            Runnable sender = getSender(client, rsp);
            scheduleResponse(rawRequest.getCreationTimestamp(), rsp.getDelay(), sender);
        }
    }

    private List<RawResponse> prepareResponses(RawRequest rawRequest, VirtualTransaction vtxn) {
        List<RawResponse> rawResponses = new ArrayList<RawResponse>();

        ResponseTransformer protocolTransformer = protocol.getResponseTransformer();
        // Transforms the raw request again and removes its entry from the navigator's copy
        // requests, so a stored copy is taken only once; the removed value is the request the
        // filters receive.
        Request request = navigator.getCopyRequests()
                .remove(protocol.getRequestTransformer().transform(rawRequest));

        List<Response> processedResponses = new ArrayList<Response>();
        // The filters work on these copies, so rewriting them leaves the transaction's stored
        // responses unchanged for later requests.
        for (Response response : vtxn.getResponses()) {
            processedResponses.add(response.createCopy());
        }

        for (TransactionFilter filter : transactionFilters) {
            processedResponses = filter.process(rawRequest, request, processedResponses);
        }

        // If the filter chain returns null, the list stays empty and nothing is scheduled.
        if (processedResponses != null) {
            for (Response rsp : processedResponses) {
                rawResponses.add(transformResponse(protocolTransformer, rsp));
            }
        }
        return rawResponses;
    }

    private RawResponse transformResponse(ResponseTransformer protocolTransformer, Response rsp) {
        // The delay is read from the processed response and copied onto the raw one, because
        // scheduling uses the raw response's delay.
        long delay = rsp.getDelay();
        RawResponse rawRsp = protocolTransformer.transformResponse(rsp);
        rawRsp.setDelay(delay);
        return rawRsp;
    }

    private Runnable getSender(final ClientRequest client, final RawResponse rsp) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    client.sendResponse(rsp);
                } catch (Throwable t) {
                    logger.error("Failed to send response '{}' for '{}'", rsp, client, t);
                } finally {
                    // Clears this pooled thread's request context after every send, so one
                    // request's context is not carried into the thread's next task.
                    RequestMatcherContext.clearThreadRequest();
                }
            }
        };
    }

    private void scheduleResponse(long txnStart, long delay, Runnable sender) {
        // Time already spent since the request was created is subtracted: a 500 ms delay on a
        // request created 120 ms ago leaves 380 ms, and a negative remainder runs at once.
        long delayRemaining = delay - (System.currentTimeMillis() - txnStart);
        responseSender.schedule(sender, delayRemaining, TimeUnit.MILLISECONDS);
    }

}
