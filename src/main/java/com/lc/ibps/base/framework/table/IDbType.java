/*
 * Common contract for database-specific components: each reports its database type and is given a
 * JdbcTemplate, an ICommonDao and a dialect, plus set/get/remove pairs for a need-local flag and a
 * current alias.
 */
package com.lc.ibps.base.framework.table;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 按数据库类型工作的组件。
 */
public interface IDbType {
	void setNeedLocal(String value);

	boolean isNeedLocal();

	void removeNeedLocal();

	void setCurrentAlias(String value);

	String getCurrentAlias();

	void removeCurrentAlias();

	void setJdbcTemplate(JdbcTemplate jdbcTemplate);

	void setCommonDao(ICommonDao<?> commonDao);

	void setDialect(IDialect dialect);

	String getDbType();
}
