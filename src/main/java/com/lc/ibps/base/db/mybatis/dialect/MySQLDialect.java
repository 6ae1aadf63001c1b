/*
 * Adds MySQL date conversion on top of the inherited limit/offset paging. A blank format returns
 * the input unchanged; otherwise the value and the format are escaped and wrapped in DATE_FORMAT
 * or STR_TO_DATE.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * MySQL方言：分页与金仓相同（limit/offset），日期用 DATE_FORMAT / STR_TO_DATE。
 */
public class MySQLDialect extends KingbaseDialect {

	@Override
	public String getDateFieldFormatString(String field, String format) {
		if (StringUtil.isBlank(format)) {
			return field;
		}
		return StringUtil.build("DATE_FORMAT(", field, ",'", quoteLiteral(format), "')");
	}

	@Override
	public String getDateValueFormatString(String value, String format) {
		if (StringUtil.isBlank(format)) {
			return value;
		}
		return StringUtil.build("STR_TO_DATE('", quoteLiteral(value), "','", quoteLiteral(format), "')");
	}

	/**
	 * MySQL字符串中反斜杠也是转义符：先双写反斜杠，再双写单引号
	 */
	private static String quoteLiteral(String text) {
		// For example, the input a\'b becomes a\\''b.
		return text.replace("\\", "\\\\").replace("'", "''");
	}
}
