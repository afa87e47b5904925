/*
 * Pairs each client request with an RrPairsExporter, so the request and every response sent
 * through the wrapper go to the exporter before reaching the original client request. Exceptions
 * and the not-virtualized signal go straight to the delegate without export.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.ClientRequest;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;

class IpvRrPairBundler implements Bundler {

    private static class RrPairBundlingRequest implements ClientRequest {
        private final ClientRequest delegate;
        private final RrPairsExporter pairsExporter;

        private RrPairBundlingRequest(ClientRequest delegate) {
            this.delegate = delegate;
            // The exporter is built here, so the request is handed to it as soon as the wrapper
            // exists, before any response.
            this.pairsExporter = new RrPairsExporter(delegate.getRequest());
        }

        @Override
        public RawRequest getRequest() {
            return delegate.getRequest();
        }

        @Override
        public boolean sendResponse(RawResponse rawResponse) {
            // The response is saved first, so it is exported even if the delegate then fails to
            // deliver it.
            pairsExporter.saveResponse(rawResponse);

            return delegate.sendResponse(rawResponse);
        }

        @Override
        public boolean sendException(Throwable throwable) {
            return delegate.sendException(throwable);
        }

        @Override
        public void responseNotVirtualized() {
            delegate.responseNotVirtualized();
        }
    }

    @Override
    public ClientRequest wrapClientRequest(ClientRequest req) {
        return new RrPairBundlingRequest(req);
    }

}
