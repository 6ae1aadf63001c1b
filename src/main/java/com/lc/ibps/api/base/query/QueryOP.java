/*
 * Comparison operators together with the SQL text they emit. DefaultQueryField writes IS_NULL and
 * NOTNULL without any parameter placeholder.
 */
package com.lc.ibps.api.base.query;

/**
 * 比较操作。
 */
public enum QueryOP {
	EQUAL("="),
	GREAT(">"),
	LIKE("LIKE"),
	IS_NULL("IS NULL"),
	NOTNULL("IS NOT NULL");

	private final String op;

	QueryOP(String op) {
		this.op = op;
	}

	public String op() {
		return op;
	}
}
