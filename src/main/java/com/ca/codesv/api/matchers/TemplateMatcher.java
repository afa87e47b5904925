/*
 * Turns a path template into a regular expression once, at construction. Each successful match
 * then writes the parameter values into the template map of the request the current thread is
 * matching, which it reaches through the RequestAccessor held by GenericMatchers.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.api.RequestAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches strings that fit a template such as {@code /users/{id}}, and puts the values of its
 * {@code {name}} parts into the template map of the request being matched.
 */
public class TemplateMatcher extends TypeSafeMatcher<String> {

    /**
     * A parameter is a braced name of letters, digits, underscores and hyphens, and the name may
     * be empty.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([a-zA-Z0-9_\\-]*)\\}");

    private final String template;
    private final Pattern pattern;
    private final List<String> names = new ArrayList<>();

    public TemplateMatcher(String template) {
        this.template = template;
        StringBuilder regex = new StringBuilder();
        Matcher m = PARAMETER.matcher(template);
        int last = 0;
        while (m.find()) {
            // Literal text is quoted, and each parameter becomes a group that cannot cross /, ? or
            // #. For example, /users/{id}/x yields quoted "/users/", then ([^/?#]+), then quoted
            // "/x", with names [id].
            regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/?#]+)");
            names.add(m.group(1));
            last = m.end();
        }
        // Adds the literal text after the last parameter, or the whole template when it has no
        // parameters.
        regex.append(Pattern.quote(template.substring(last)));
        pattern = Pattern.compile(regex.toString());
    }

    @Override
    protected boolean matchesSafely(String item) {
        Matcher m = pattern.matcher(item);
        if (!m.matches()) {
            return false;
        }
        // When no accessor is set, a match still succeeds but no values are recorded.
        RequestAccessor accessor = GenericMatchers.getRequestAccessor();
        if (accessor != null) {
            for (int i = 0; i < names.size(); i++) {
                // Group i + 1 holds the value of the i-th name. replaceValues drops earlier
                // values, so a name that appears twice keeps the later group's value.
                accessor.getThreadRequest().getTemplateMap().replaceValues(names.get(i),
                        Collections.singletonList(m.group(i + 1)));
            }
        }
        return true;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("matching template ").appendValue(template);
    }
}
