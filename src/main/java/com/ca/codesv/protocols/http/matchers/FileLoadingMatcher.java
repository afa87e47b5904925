/*
 * Hamcrest matcher that reads the file through FileParser on every call and decodes it with the
 * charset named by the request's Content-Type header, or else the default. It then trims the text
 * and compares it with the named header's values or with the request body. Any exception, such as
 * a missing file or an unsupported charset, fails the match and becomes the mismatch text.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.parsers.FileParser;
import com.ca.codesv.protocols.http.parsers.ParserFactory;
import com.ca.codesv.sdk.Request;
import com.google.common.base.Functions;

import java.nio.charset.Charset;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

/**
 * Matches a request whose header, or whose body when no header is named, equals the text of a
 * file, leading and trailing white space aside. The file is read on each match.
 */
public class FileLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {
    private final String filePath;
    private final String headerName;

    public FileLoadingMatcher(String filePath, String headerName) {
        this.filePath = filePath;
        this.headerName = headerName;
    }

    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        try {
            Charset charset = Charset.forName(ParserFactory.getCharset(item.getMeta()));
            String expected = new String(new FileParser<byte[]>().parseFile(filePath, Functions.<byte[]>identity()), charset).trim();
            if (headerName != null) {
                // A header matches when any one of its values, trimmed, equals the file text; for
                // values ' x ' and 'y' and file text 'x', the first one matches.
                for (String value : item.getMeta().get(headerName)) {
                    if (value.trim().equals(expected)) {
                        return true;
                    }
                }
                mismatchDescription.appendText("header ").appendValue(headerName).appendText(" was ").appendValue(item.getMeta().get(headerName));
                return false;
            }
            // A null body counts as empty, so it matches only a file whose text is blank.
            String body = item.getBody() == null ? "" : new String(item.getBody(), charset).trim();
            mismatchDescription.appendText("body was ").appendValue(body);
            return body.equals(expected);
        } catch (Exception e) {
            mismatchDescription.appendText(e.toString());
            return false;
        }
    }

    public void describeTo(Description description) {
        description.appendText(headerName == null ? "body" : "header " + headerName).appendText(" equal to file ").appendValue(filePath);
    }
}
