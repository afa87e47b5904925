/*
 * Replaces date markers in response metadata and text bodies with formatted dates. A marker is
 * either "${currentDate...}" or "${source:sourceFormat...}", where the source is a request value.
 * process records one current instant per call, and every response handled in that call uses it,
 * so all currentDate markers agree. Each marker is split on colons outside double quotes into an
 * optional offset and an output format. computeDateString parses the source if needed, adds the
 * offset and formats the result. checkAndParseFormat turns a quoted pattern or a DateTimeFormats
 * name into a SimpleDateFormat pattern.
 */
package com.ca.codesv.engine.filter;

import com.ca.codesv.engine.filter.exception.FilterException;
import com.ca.codesv.engine.filter.exception.MagicDateException;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MagicDateFilter implements TransactionFilter {
	private static final Logger logger = LoggerFactory.getLogger(MagicDateFilter.class);
	private static final String CURRENT_DATE_PATTERN = "\\$\\{currentDate(\\:?)(.*?)(\\:?)(.*?)\\}";
	private static final String SOURCE_DATE_PATTERN = "\\$\\{([a-zA-Z0-9_\\-\\.]*)(\\:?)(.*?)(\\:?)([a-zA-Z0-9_\\-]*)(\\:?)(.*?)\\}";
	/**
	 * Matches only colons followed by an even number of double quotes up to the end of the text,
	 * so a quoted pattern such as "HH:mm:ss" is not split apart.
	 */
	private static final String SPLIT_REGEX = "\\:(?=([^\"\\\\]*(\\\\.|\"([^\"\\\\]*\\\\.)*[^\"\\\\]*\"))*[^\"]*$)";
	public static final Long DEFAULT_OFFSET = 0L;
	public static final String DEFAULT_FORMAT = "ISO_DEFAULT";

	/**
	 * Shared between process and computeDateString. It is reset at the start of each process call,
	 * so the instance carries state across calls on it.
	 */
	private Date currentDate;

	@Override
	public List<Response> process(RawRequest rawRequest, Request request, List<Response> responseList) {
		List<Response> resultList = new ArrayList<>();
		// Set before the loop so every currentDate marker in every response of this call resolves
		// against the same instant.
		currentDate = new Date();
		for (Response response : responseList) {
			if (response.areMagicDatesEnabled()) {
				try {
					// Metadata is replaced first, and it returns a copy. The body is then
					// rewritten on that copy, so the response added to the result is the modified
					// one.
					response = replaceMagicDateInResponseMeta(request, response);
					if (!response.isBinary()) {
						replaceMagicDateInResponseBody(request, response);
					}
				} catch (ParseException e) {
					logger.error("Problem when applying magic date filter: ", e);
					throw new FilterException("Exception when applying magic date filter:", e);
				} catch (MagicDateException e) {
					logger.error("Problem when applying magic date filter: ", e);
					throw new FilterException("Exception when applying magic date filter:", e);
				}
			}
			// Responses with magic dates disabled are passed through unchanged, in their original
			// order.
			resultList.add(response);
		}
		return resultList;
	}

	private Response replaceMagicDateInResponseMeta(Request request, Response response) throws ParseException, MagicDateException {

		ListMultimap<String, String> modifiedMeta = ArrayListMultimap.create();

		// Both keys and values are rewritten, so a marker in a header name is replaced too.
		// Entries go into a new multimap in iteration order.
		for (Map.Entry<String, String> entry : response.getMetaData().entries()) {
			Map.Entry<String, String> modifiedEntry = replaceDateInEntry(entry, request);
			modifiedMeta.put(modifiedEntry.getKey(), modifiedEntry.getValue());
		}

		return response.createCopyWithMeta(modifiedMeta);
	}

	private void replaceMagicDateInResponseBody(Request request, Response response) throws MagicDateException {
		String body = parseCurrentDate(new String(response.getBody(), response.getCharset()));
		body = parseSourceDate(body, request);
		response.setBody(body.getBytes(response.getCharset()));
	}

	private String parseSourceDate(String text, Request request) throws MagicDateException {
		Pattern p = Pattern.compile(SOURCE_DATE_PATTERN);
		Matcher m = p.matcher(text);
		String result = text;

		while (m.find()) {
			String matchedRegex = m.group();
			// Strips the leading "${" and trailing "}", e.g. "${argument.d:ISO_DEFAULT}" becomes
			// "argument.d:ISO_DEFAULT".
			String reference = matchedRegex.substring(2, matchedRegex.length() - 1);
			// A marker without a colon carries no source format and is left in the text for other
			// filters.
			if (!reference.contains(":")) {
				continue;
			}
			String[] splits = reference.split(SPLIT_REGEX);
			String source = replaceSource(splits[0], request);
			String sourceFormat = splits[1];
			Long offset = DEFAULT_OFFSET;
			String format = DEFAULT_FORMAT;

			// Four parts mean source:sourceFormat:offset:format. With three parts the third is
			// tried as a format first and read as an offset only if that fails, so
			// "argument.d:F:1d" adds a day and keeps the default output format.
			if (splits.length == 4) {
				offset = FilterUtils.stringToMillis(splits[2]);
				format = splits[3];
			} else if (splits.length > 2) {
				try {
					checkAndParseFormat(splits[2]);
					format = splits[2];
				} catch (MagicDateException e) {
					offset = FilterUtils.stringToMillis(splits[2]);
				}
			}

			String magicDate = computeDateString(source, sourceFormat, offset, format);
			// The reference is reused as a regular expression, and "+" in an offset like "+1d"
			// would otherwise act as a quantifier and stop the literal marker from matching.
			reference = reference.replaceAll("\\+", "\\\\\\+");
			// replaceAll replaces every identical marker at once. The matcher keeps scanning the
			// original text, so later finds of the same marker change nothing further.
			result = result.replaceAll("\\$\\{" + reference + "\\}", Matcher.quoteReplacement(magicDate));
		}
		return result;
	}

	private String parseCurrentDate(String text) throws MagicDateException {
		Pattern p = Pattern.compile(CURRENT_DATE_PATTERN);
		Matcher m = p.matcher(text);
		String result = text;

		while (m.find()) {
			String matchedRegex = m.group();
			String reference = matchedRegex.substring(2, matchedRegex.length() - 1);
			String[] splits = reference.split(SPLIT_REGEX);
			Long offset = DEFAULT_OFFSET;
			String format = DEFAULT_FORMAT;

			// Three parts mean currentDate:offset:format. For "${currentDate:1d:\"yyyy-MM-dd\"}"
			// the offset is 86400000 ms and the format is the quoted pattern. Two parts are probed
			// as a format first, then as an offset.
			if (splits.length == 3) {
				offset = FilterUtils.stringToMillis(splits[1]);
				format = splits[2];
			} else if (splits.length > 1) {
				try {
					checkAndParseFormat(splits[1]);
					format = splits[1];
				} catch (MagicDateException e) {
					offset = FilterUtils.stringToMillis(splits[1]);
				}
			}

			// No source format is passed, so computeDateString skips parsing and uses the stored
			// current instant.
			String date = computeDateString("currentDate", null, offset, format);
			reference = reference.replaceAll("\\+", "\\\\\\+");
			result = result.replaceAll("\\$\\{" + reference + "\\}", Matcher.quoteReplacement(date));
		}
		return result;
	}

	/**
	 * "argument.x", "attribute.x", "metadata.x" and "template.x" return the first request value
	 * for key x. The bare word "operation" returns the operation name. Anything else, including a
	 * dotted reference with more than one dot, throws.
	 */
	private String replaceSource(String source, Request request) throws MagicDateException {
		String[] splits = source.split("\\.");
		String result;
		if (splits.length == 2) {
			String prefix = splits[0];
			String key = splits[1];
			if (FilterUtils.ARGUMENT_PREFIX.equals(prefix)) {
				result = FilterUtils.getValueFromMultimap(key, request.getArguments());
			} else if (FilterUtils.ATTRIBUTE_PREFIX.equals(prefix)) {
				result = FilterUtils.getValueFromMultimap(key, request.getAttributes());
			} else if (FilterUtils.META_PREFIX.equals(prefix)) {
				result = FilterUtils.getValueFromMultimap(key, request.getMeta());
			} else if (FilterUtils.TEMPLATE_PREFIX.equals(prefix)) {
				result = FilterUtils.getValueFromMultimap(key, request.getTemplateMap());
			} else {
				throw new MagicDateException("Incorrect magic string reference in magic date: " + source);
			}
		} else if ("operation".equals(source)) {
			result = request.getOperation();
		} else {
			throw new MagicDateException("Incorrect magic string reference in magic date: " + source);
		}
		return result;
	}

	private String computeDateString(String dateString, String sourceFormat, Long offset, String format) throws MagicDateException {
		Date date = currentDate;
		TimeZone zone = null;
		// With a source format, the date comes from parsing the source text. Otherwise it is the
		// instant stored by process.
		if (sourceFormat != null && !sourceFormat.isEmpty()) {
			String parsedSourceFormat = checkAndParseFormat(sourceFormat);
			try {
				TimeZoneFormatter sourceFormatter = new TimeZoneFormatter(parsedSourceFormat);
				date = sourceFormatter.parse(dateString);
				// The zone is rebuilt from the zone and DST offsets the parse left in the
				// calendar, so output is rendered in the source's offset rather than the default
				// zone.
				zone = new SimpleTimeZone(sourceFormatter.getTimeZoneOffset() + sourceFormatter.getDstOffset(),
										  "Custom");
			} catch (IllegalArgumentException e) {
				throw new MagicDateException("Format <" + parsedSourceFormat + "> is not in recognized format", e);
			} catch (ParseException e) {
				throw new MagicDateException("String <" + dateString + "> cannot be parsed by format <" + parsedSourceFormat + ">");
			}
		}
		String parsedFormat = checkAndParseFormat(format);
		try {
			// The offset is plain milliseconds added to the epoch time, so "-1d" moves exactly
			// 86400000 ms back regardless of calendar rules.
			Long finalDate = date.getTime() + offset;
			TimeZoneFormatter dateFormat = new TimeZoneFormatter(parsedFormat);
			if (zone != null) {
				dateFormat.setTimeZone(zone);
			}
			return dateFormat.format(new Date(finalDate));
		} catch (IllegalArgumentException e) {
			throw new MagicDateException("Format <" + parsedFormat + "> is not in recognized format", e);
		}
	}

	private String checkAndParseFormat(String text) throws MagicDateException {
		String result;
		// Quoted input is treated as a literal pattern. The greedy match runs from the first to
		// the last quote, so "\"yyyy\"" yields yyyy.
		if (text.contains("\"")) {
			String formatPattern = "\".+\"";
			Pattern p = Pattern.compile(formatPattern);
			Matcher m = p.matcher(text);
			if (!m.find()) throw new MagicDateException("Format <" + text + "> is not in recognized format");
			String matchedRegex = m.group();
			result = matchedRegex.substring(1, matchedRegex.length() - 1);
		} else {
			try {
				// An unquoted value must be a DateTimeFormats constant name. A value such as "1d"
				// fails here, which is how the callers tell an offset from a format.
				DateTimeFormats dateTimeFormat = DateTimeFormats.valueOf(text);
				result = dateTimeFormat.getStringFormat();
			} catch (IllegalArgumentException e) {
				throw new MagicDateException("Format <" + text + "> is not in recognized format", e);
			}
		}
		return result;
	}

	private Map.Entry<String, String> replaceDateInEntry(Map.Entry<String, String> entry, Request request) throws MagicDateException {

		// currentDate markers are resolved before source markers, both in the key and in the
		// value.
		String key = parseCurrentDate(entry.getKey());
		key = parseSourceDate(key, request);
		String value = parseCurrentDate(entry.getValue());
		value = parseSourceDate(value, request);
		return new AbstractMap.SimpleEntry<>(key, value);
	}

	/**
	 * Exposes the calendar that SimpleDateFormat fills in while parsing, so its zone and DST
	 * offsets can be read after parse.
	 */
	private static class TimeZoneFormatter extends SimpleDateFormat {

		public TimeZoneFormatter(String pattern) {
			super(pattern);
		}

		public int getTimeZoneOffset() {
			return calendar.get(Calendar.ZONE_OFFSET);
		}

		public int getDstOffset() {
			return calendar.get(Calendar.DST_OFFSET);
		}
	}
}
