/*
 * Adds PostgreSQL date conversion on top of the inherited paging. A blank format returns the input
 * unchanged; otherwise single quotes in the value and the format are doubled inside TO_CHAR or
 * TO_TIMESTAMP.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * PostgreSQL方言：分页与金仓相同（limit/offset），日期用 TO_CHAR / TO_TIMESTAMP。
 */
public class PostgreSQLDialect extends KingbaseDialect {

	@Override
	public String getDateFieldFormatString(String field, String format) {
		if (StringUtil.isBlank(format)) {
			return field;
		}
		return StringUtil.build("TO_CHAR(", field, ",'", format.replace("'", "''"), "')");
	}

	@Override
	public String getDateValueFormatString(String value, String format) {
		if (StringUtil.isBlank(format)) {
			return value;
		}
		return StringUtil.build("TO_TIMESTAMP('", value.replace("'", "''"), "','", format.replace("'", "''"), "')");
	}
}
