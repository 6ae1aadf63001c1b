/*
 * Serializes objects to JSON with one default-configured ObjectMapper.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具。
 */
public class JacksonUtil {
	/**
	 * ObjectMapper is thread-safe once configured, so one shared instance is reused for every
	 * call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			// Wraps the checked exception so that callers do not have to declare it.
			throw new IllegalArgumentException(e);
		}
	}
}
