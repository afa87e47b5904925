/*
 * Supplies JsonPath's defaults: a json-smart JSON provider and a mapping provider, each created
 * once per instance and returned on every call, plus an empty option set.
 */
package com.ca.codesv.protocols.http.parsers;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import java.util.EnumSet;
import java.util.Set;

/**
 * JsonPath configuration of the library: json-smart parsing and mapping, no options.
 */
public class JsonDefaults implements Configuration.Defaults {

    private final JsonProvider jsonProvider = new JsonSmartJsonProvider();
    private final MappingProvider mappingProvider = new JsonSmartMappingProvider();

    @Override
    public JsonProvider jsonProvider() {
        return jsonProvider;
    }

    @Override
    public Set<Option> options() {
        // Returns a new empty set on each call, so a caller that adds to it does not change later
        // results.
        return EnumSet.noneOf(Option.class);
    }

    @Override
    public MappingProvider mappingProvider() {
        return mappingProvider;
    }
}
