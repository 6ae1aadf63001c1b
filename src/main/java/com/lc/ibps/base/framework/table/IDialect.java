/*
 * Hides database differences in paging and date formatting: callers can ask whether limit and
 * offset are supported and get dialect-specific limit clauses and date expressions.
 */
package com.lc.ibps.base.framework.table;

/**
 * 数据库方言：分页和日期格式。
 */
public interface IDialect {
	boolean supportsLimit();

	boolean supportsLimitOffset();

	/**
	 * 分页SQL，偏移和条数分别写为给定的占位文本
	 */
	String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder);

	/**
	 * 只返回分页子句
	 */
	String getLimitStringOnly(int offset, String offsetPlaceholder, int limit, String limitPlaceholder);

	String getDateFieldFormatString(String field, String format);

	String getDateValueFormatString(String value, String format);
}
