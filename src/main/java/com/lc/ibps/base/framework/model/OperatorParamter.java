/*
 * Immutable key/value pair passed as optional arguments to the tenant SQL methods.
 */
package com.lc.ibps.base.framework.model;

/**
 * 键值参数。
 */
public class OperatorParamter {
	private final String key;
	private final String value;

	public OperatorParamter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
