/*
 * Base class for SQL dialects: a literal-value paging form and a generic count wrapper.
 */
package com.lc.ibps.base.db.mybatis;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.table.IDialect;

/**
 * 方言父类。
 */
public abstract class Dialect implements IDialect {

	/**
	 * 偏移和条数直接写入SQL的分页语句
	 */
	public String getLimitString(String sql, int offset, int limit) {
		// Passes each number together with its decimal text, so offset 20 and limit 10 go on as
		// 20, "20", 10, "10".
		return getLimitString(sql, offset, String.valueOf(offset), limit, String.valueOf(limit));
	}

	/**
	 * 统计总数的语句
	 */
	public String getCountString(String sql) {
		// For example, "select * from t" becomes "select count(1) from (select * from t)
		// tmp_count".
		return StringUtil.build("select count(1) from (", sql, ") tmp_count");
	}
}
