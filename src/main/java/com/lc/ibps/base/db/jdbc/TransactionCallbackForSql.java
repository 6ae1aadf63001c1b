/*
 * A single-statement form of TransactionCallbackForSqls.
 */
package com.lc.ibps.base.db.jdbc;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 在事务中批量执行一条SQL，再执行附带的函数；成功返回null，失败时标记回滚并返回异常。
 */
public class TransactionCallbackForSql extends TransactionCallbackForSqls {

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args) {
		// Uses no extra function after the batch.
		this(jdbcTemplate, sql, args, null);
	}

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args, Function<Void, Void> execution) {
		// Wraps the statement in a one-entry map, so exactly one batchUpdate runs before the
		// optional function.
		super(jdbcTemplate, Collections.singletonMap(sql, args), execution);
	}
}
