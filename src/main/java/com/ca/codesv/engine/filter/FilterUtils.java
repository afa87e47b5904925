/*
 * Shared helpers for the magic string and magic date filters: prefix constants naming the request
 * collections a marker may point at, time-unit sizes in milliseconds, a first-value lookup in a
 * multimap, and a parser that turns offset strings such as "-2h" into signed milliseconds. Both
 * helpers throw instead of returning null, so callers turn a missing key or a bad offset into
 * their own exception types.
 */
package com.ca.codesv.engine.filter;

import com.ca.codesv.engine.filter.exception.MagicDateException;
import com.google.common.collect.ListMultimap;

import java.util.List;

public class FilterUtils {

	/**
	 * Prefixes used in "${prefix.key}" references; the filters compare against these exact
	 * lowercase strings.
	 */
	static final String ARGUMENT_PREFIX = "argument";
    static final String ATTRIBUTE_PREFIX = "attribute";
    static final String META_PREFIX = "metadata";
    static final String TEMPLATE_PREFIX = "template";
    
    public static final long SECOND_TO_MILLIS = 1000L;
    /**
     * Each unit is built from the one before, e.g. a day is 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    public static final long MINUTE_TO_MILLIS = 60 * SECOND_TO_MILLIS;
    public static final long HOUR_TO_MILLIS = 60 * MINUTE_TO_MILLIS;
    public static final long DAY_TO_MILLIS = 24 * HOUR_TO_MILLIS;
    public static final long WEEK_TO_MILLIS = 7 * DAY_TO_MILLIS;
    

	/**
	 * Return the first value associated with the specified key in this multimap
	 *
	 * @param key Key whose value we want from map.
	 * @param map Multimap that contains the value.
	 * @return Value associated with the key.
	 */
	public static String getValueFromMultimap(String key, ListMultimap<String,String> map) {
		String result = null;
		if (map.containsKey(key)) {
			List<String> values = map.get(key);
			if (!values.isEmpty()) {
				result = values.get(0);
			}
		}
		// A key that is absent, mapped to no values, or whose first value is null all end here, so
		// callers cannot tell these cases apart.
		if (result == null) {
			throw new IllegalArgumentException("Key <"+key+"> doesn't exist");
		}
		return result;
	}

    /**
     * Example: "-2h" loses the sign, ends in 'h' (3600000 ms), leaves "2", and gives -7200000.
     * "500" has no unit letter, so it is parsed whole as 500 ms. Any failure, including a parse
     * error or a lone "-", is reported as MagicDateException.
     */
    public static Long stringToMillis(String string) throws MagicDateException {
		try {
			String temp = string;
			if (temp==null || temp.isEmpty()) {
				throw new MagicDateException("Offset <"+string+"> is not in recognized format");
			}
			boolean isNegative = false;
			if (string.startsWith("-")) {
				isNegative = true;
				temp = temp.substring(1);
			}
			if (string.startsWith("+")) {
				temp = temp.substring(1);
			}
			// The unit letter is matched case-insensitively, so "3D" and "3d" give the same value.
			char last = Character.toLowerCase(temp.charAt(temp.length()-1));
			long multiplier = 1;
			boolean strip = true;
			switch(last) {
				case 'w': multiplier = WEEK_TO_MILLIS; break;
				case 'd': multiplier = DAY_TO_MILLIS; break;
				case 'h': multiplier = HOUR_TO_MILLIS; break;
				case 'm': multiplier = MINUTE_TO_MILLIS; break;
				case 's': multiplier = SECOND_TO_MILLIS; break;
				case 't': multiplier = 1; break;
				default:  strip = false; break;
			}
			// Only a recognised unit letter is removed. Spaces between the number and the unit are
			// trimmed, but leading spaces before the number still make Long.parseLong fail.
			if (strip == true) {
				temp = temp.substring(0, temp.length()-1);
                temp = temp.trim();
			}
			
			long value = Long.parseLong(temp);
			value = value*multiplier;
			if (isNegative) {
				value = value * -1;
			}
			return value;
		} catch (Exception e) {
			throw new MagicDateException("Offset <"+string+"> is not in recognized format");
		}
	}
}
