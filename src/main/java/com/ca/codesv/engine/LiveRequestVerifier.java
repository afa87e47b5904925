/*
 * Counts how many of the tracker's requests a matcher accepts, which credits verifications
 * declared after the calls were made.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.Request;
import org.hamcrest.Matcher;

/**
 * Counts the tracked requests that match a verification's matcher.
 */
class LiveRequestVerifier {

    private final LiveRequestTracker tracker;

    LiveRequestVerifier(LiveRequestTracker tracker) {
        this.tracker = tracker;
    }

    int countMatching(Matcher<Request> matcher) {
        // Zero when the tracker holds no requests or none match.
        int count = 0;
        for (Request request : tracker.getRequests()) {
            new RequestMatcherContext(request);
            if (matcher.matches(request)) {
                count++;
            }
        }
        return count;
    }
}
