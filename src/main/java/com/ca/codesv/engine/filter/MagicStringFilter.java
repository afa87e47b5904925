/*
 * Replaces "${prefix.key}" markers in response metadata and text bodies with the first value of
 * that key in the request's arguments, attributes, metadata or template map, and "${operation}"
 * with the request's operation. The passes run one after another in that order. A value inserted
 * by an earlier pass can therefore be rewritten by a later one if it contains a later marker. A
 * missing key fails the whole process call with a FilterException that names which request
 * collection was searched.
 */
package com.ca.codesv.engine.filter;

import com.ca.codesv.engine.filter.exception.FilterException;
import com.ca.codesv.engine.filter.exception.MagicStringException;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MagicStringFilter implements TransactionFilter {

    private static final Logger logger = LoggerFactory.getLogger(MagicStringFilter.class);

    /**
     * Names the collection being searched so replaceReferenceInText can report it. It is set just
     * before each pass, so that order must be kept. Being instance state, concurrent process calls
     * on one instance can overwrite it.
     */
    private String searchedCollection = "";

    @Override
    public List<Response> process(RawRequest rawRequest, Request request, List<Response> responseList){
        List<Response> resultList = new ArrayList<>();
        for(Response response: responseList) {
            if (response.areMagicStringsEnabled()) {
                try {
                    // Metadata is rewritten first and returns a copy. The body passes then change
                    // that copy, which is what is added to the result.
                    response = replaceReferenceInResponseMeta(request, response);
                    if (!response.isBinary()) {
                        searchedCollection = "arguments";

                        replaceReferenceInResponseBody(FilterUtils.ARGUMENT_PREFIX, request.getArguments(), response);
                        searchedCollection = "attributes";
                        replaceReferenceInResponseBody(FilterUtils.ATTRIBUTE_PREFIX, request.getAttributes(), response);
                        searchedCollection = "metadata";
                        replaceReferenceInResponseBody(FilterUtils.META_PREFIX, request.getMeta(), response);
                        searchedCollection = "template";
                        replaceReferenceInResponseBody(FilterUtils.TEMPLATE_PREFIX, request.getTemplateMap(), response);
                        replaceOperationInResponseBody(request, response);
                    }
                } catch(UnsupportedEncodingException e) {
                    logger.error("Problem when applying magic string filter: ", e);
                    throw new FilterException("Exception when applying magic string filter: ", e);
                } catch(MagicStringException e) {
                    logger.error("Problem when applying magic string filter: ", e);
                    throw new FilterException("Exception when applying magic string filter: ", e);
                }
            }
            // Responses with magic strings disabled are added unchanged, in their original order.
            resultList.add(response);
        }
        return resultList;
    }

    private String replaceReferenceInText(String pattern, String textToReplace, ListMultimap<String,String> multimap) throws MagicStringException{

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(textToReplace);

        while(m.find()) {
            String matchedRegex = m.group();
            // For "${argument.id}" the reference is "argument.id" and the lookup key is "id", the
            // text after the first dot.
            String reference = matchedRegex.substring(2, matchedRegex.length() - 1);
            String meta = reference.substring(reference.indexOf(".") + 1);
            try {
                // Every occurrence of the marker is replaced at once. quoteReplacement keeps "$"
                // or "\" in request values from being read as group references.
                textToReplace = textToReplace.replaceAll("\\$\\{" + reference + "\\}", Matcher.quoteReplacement(FilterUtils.getValueFromMultimap(meta, multimap)));
            } catch(IllegalArgumentException e){
                // getValueFromMultimap signals a missing key, or a null first value, with
                // IllegalArgumentException, which is rethrown with the current collection name.
                throw new MagicStringException("Request's " + searchedCollection +" don't contain key with name <" + meta + ">", e);
            }
        }

        return textToReplace;
    }

    private void replaceReferenceInResponseBody(String prefix, ListMultimap<String,String> multimap, Response response) throws MagicStringException {
        // Keys may use only letters, digits, "_" and "-". Markers with other characters are not
        // matched and stay in the body.
        String body = replaceReferenceInText("\\$\\{" + prefix + "\\.([a-zA-Z0-9_\\-]*)\\}", new String(response.getBody(), response.getCharset()), multimap);
        response.setBody(body.getBytes(response.getCharset()));
    }

    private Response replaceReferenceInResponseMeta(Request request, Response response) throws MagicStringException {

        ListMultimap<String, String> modifiedMeta = ArrayListMultimap.create();

        for(Map.Entry<String, String> entry : response.getMetaData().entries()){
            searchedCollection = "arguments";
            Map.Entry<String, String> modifiedEntry = replaceEntry(FilterUtils.ARGUMENT_PREFIX, entry, request.getArguments());
            searchedCollection = "attributes";
            modifiedEntry = replaceEntry(FilterUtils.ATTRIBUTE_PREFIX, modifiedEntry, request.getAttributes());
            searchedCollection = "metadata";
            modifiedEntry = replaceEntry(FilterUtils.META_PREFIX, modifiedEntry, request.getMeta());
            searchedCollection = "template";
            modifiedEntry = replaceEntry(FilterUtils.TEMPLATE_PREFIX, modifiedEntry, request.getTemplateMap());

            // Operation markers are replaced last in both the key and the value, after all four
            // collection passes.
            Map.Entry<String, String> finalEntry = new AbstractMap.SimpleEntry<>(replaceOperationInText(modifiedEntry.getKey(), request), replaceOperationInText(modifiedEntry.getValue(), request));

            modifiedMeta.put(finalEntry.getKey(), finalEntry.getValue());
        }

        return response.createCopyWithMeta(modifiedMeta);
    }

    /**
     * Applies one collection's pattern to the key and to the value separately, returning a new
     * entry so the original metadata is untouched.
     */
    private Map.Entry<String, String> replaceEntry(String prefix, Map.Entry<String, String> entry, ListMultimap<String, String> requestMultiMap)
            throws MagicStringException{
        String pattern = "\\$\\{"+ prefix + "\\.([a-zA-Z0-9_\\-]*)\\}";

        String key = replaceReferenceInText(pattern, entry.getKey(), requestMultiMap);
        String value = replaceReferenceInText(pattern, entry.getValue(), requestMultiMap);

        return new AbstractMap.SimpleEntry<>(key,value);

    }

    private void replaceOperationInResponseBody(Request request, Response response) throws UnsupportedEncodingException {
        String body = new String(response.getBody(), response.getCharset());
        response.setBody(replaceOperationInText(body, request).getBytes(response.getCharset()));
    }

    private static String replaceOperationInText(String text, Request request) {
        // Only the exact text "${operation}" matches, so the computed meta is always "operation"
        // and every match is replaced by the same request value.
        Pattern p = Pattern.compile("\\$\\{operation\\}");
        Matcher m = p.matcher(text);
        String result = text;

        while(m.find()) {
            String matchedRegex = m.group();
            String meta = matchedRegex.substring(2, matchedRegex.length() - 1);
            result = result.replaceAll("\\$\\{" + meta + "\\}", Matcher.quoteReplacement(request.getOperation()));
        }

        return result;

    }

}
