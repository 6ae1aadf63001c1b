/*
 * Finds placeholder matches in a text and replaces them, using the first capturing group of the
 * regex as the key.
 */
package com.lc.ibps.base.core.util.string;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 模板占位符工具。
 */
public class StringFormater {

	/**
	 * 找出所有匹配：第1组为键，整个匹配为值。
	 */
	public static Map<String, String> transferKeyAndToReplace(String text, String regex) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Matcher matcher = Pattern.compile(regex).matcher(text);
		while (matcher.find()) {
			// A key that repeats keeps the first position in the LinkedHashMap, but its value is
			// overwritten by the last match.
			map.put(matcher.group(1), matcher.group());
		}
		return map;
	}

	/**
	 * 把每个匹配替换为 valueMap.get(第1组)。
	 */
	public static String replaceByMap(String text, Map<String, String> valueMap, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// quoteReplacement makes $ and \ in values literal. A missing key becomes the text
			// "null". With regex "\$\{(\w+)\}", text "a ${x}" and x mapped to "1", the result is
			// "a 1".
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(valueMap.get(matcher.group(1)))));
		}
		// appendTail copies the text after the last match. A text with no match comes back
		// unchanged.
		matcher.appendTail(sb);
		return sb.toString();
	}
}
