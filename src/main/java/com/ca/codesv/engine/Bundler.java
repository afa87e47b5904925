/*
 * Wraps a client request in another that adds processing around its calls.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.ClientRequest;

/**
 * Bundlers wrap client requests to add processing around them.
 */
interface Bundler {

    ClientRequest wrapClientRequest(ClientRequest clientRequest);

}
