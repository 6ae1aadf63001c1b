/*
 * Maps a Java class name to the jdbcType name that MyBatis uses for a parameter, with STRING as
 * the fallback.
 */
package com.lc.ibps.api.base.query;

/**
 * Java类名到MyBatis jdbcType的映射。
 */
public enum JdbcTypeRule {
	STRING("java.lang.String", "VARCHAR"),
	NUMBER("java.lang.Number", "NUMERIC"),
	DATE("java.util.Date", "TIMESTAMP");

	private final String className;
	private final String jdbcType;

	JdbcTypeRule(String className, String jdbcType) {
		this.className = className;
		this.jdbcType = jdbcType;
	}

	/**
	 * 按类名取规则，未知类名（包括空串）按字符串处理。
	 */
	public static JdbcTypeRule of(String className) {
		for (JdbcTypeRule rule : values()) {
			// The match is exact. "java.lang.Integer" matches none of the three rules and returns
			// STRING, and so does a null name, because equals(null) is false.
			if (rule.className.equals(className)) {
				return rule;
			}
		}
		return STRING;
	}

	public String jdbcType() {
		return jdbcType;
	}
}
