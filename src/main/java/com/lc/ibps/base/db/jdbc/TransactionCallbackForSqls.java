/*
 * A TransactionCallback that runs SQL batches and then an optional function in one transaction. It
 * reports failure by return value, not by throwing.
 */
package com.lc.ibps.base.db.jdbc;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * 在事务中按顺序批量执行每条SQL，再执行附带的函数；成功返回null，失败时标记回滚并返回异常。
 */
public class TransactionCallbackForSqls implements TransactionCallback<Throwable> {
	private final JdbcTemplate jdbcTemplate;
	/**
	 * Each key is a SQL text and its value lists the argument rows for that SQL.
	 */
	private final Map<String, List<Object[]>> sqls;
	private final Function<Void, Void> execution;

	public TransactionCallbackForSqls(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls) {
		this(jdbcTemplate, sqls, null);
	}

	public TransactionCallbackForSqls(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
		this.jdbcTemplate = jdbcTemplate;
		this.sqls = sqls;
		this.execution = execution;
	}

	@Override
	public Throwable doInTransaction(TransactionStatus status) {
		try {
			for (Map.Entry<String, List<Object[]>> entry : sqls.entrySet()) {
				// Each Object[] is one row of a batch. Statements run in the map's iteration
				// order, so pass a LinkedHashMap when order matters.
				jdbcTemplate.batchUpdate(entry.getKey(), entry.getValue());
			}
			if (execution != null) {
				// The function runs after all the batches, in the same transaction, so its failure
				// also rolls the batches back.
				execution.apply(null);
			}
			return null;
		} catch (Exception e) {
			// Marks the transaction for rollback instead of rethrowing, so the caller must check
			// the result. Null means the transaction committed. An Error is not caught and
			// propagates.
			status.setRollbackOnly();
			return e;
		}
	}
}
