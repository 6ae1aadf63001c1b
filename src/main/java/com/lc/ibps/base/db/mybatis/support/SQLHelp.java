/*
 * Counts a query's rows by running the dialect's count SQL, with no bind arguments, through
 * JdbcTemplate.
 */
package com.lc.ibps.base.db.mybatis.support;

import com.lc.ibps.base.db.mybatis.Dialect;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 分页辅助。
 */
public class SQLHelp {

	/**
	 * 用方言的统计语句取SQL结果的总条数
	 */
	public static int getCount(String sql, Dialect dialect, JdbcTemplate jdbcTemplate) {
		// A null count would fail when unboxed to int.
		return jdbcTemplate.queryForObject(dialect.getCountString(sql), Integer.class);
	}
}
