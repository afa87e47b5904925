package com.ca.codesv.protocols.http.agent;

import static com.ca.codesv.Client.call;
import static org.junit.Assert.assertEquals;

import com.ca.codesv.Client;
import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;

import org.junit.Rule;
import org.junit.Test;

public class HttpAgentProtocolTest {

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    @Test
    public void getAndPostGetTheirVirtualResponses() throws Exception {
        ApiWrapper http = new ApiWrapperImpl(vs);
        http.createRequestBuilder("GET", "http://shop.example.test/items")
                .doReturn(http.createResponseBuilder(200).withHeader("X-Shop", "virtual").withStringBody("items"));
        http.createRequestBuilder("POST", "http://shop.example.test/orders")
                .matchesBodyPayload(http.matchesJsonPath("$.item", http.isEqualTo("book")))
                .doReturn(http.createResponseBuilder(201).withJsonBody("{\"id\":7}"));

        Client get = call("GET", "http://shop.example.test/items", null);
        assertEquals(200, get.status);
        assertEquals("virtual", get.header("X-Shop"));
        assertEquals("items", get.body);

        Client post = call("POST", "http://shop.example.test/orders", "{\"item\":\"book\"}", "Content-Type", "application/json");
        assertEquals(201, post.status);
        assertEquals("application/json", post.header("Content-Type"));
        assertEquals("{\"id\":7}", post.body);
    }
}
