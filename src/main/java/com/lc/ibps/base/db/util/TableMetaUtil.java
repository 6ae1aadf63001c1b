/*
 * Creates a new JdbcTemplate on each call, wrapping the data source that DataSourceUtil resolves
 * for the given alias.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 按数据源别名取JdbcTemplate。
 */
public class TableMetaUtil {

	public static JdbcTemplate getJdbcTemplateByDsAlias(String dsAlias) {
		return new JdbcTemplate(DataSourceUtil.getDataSourceByAlias(dsAlias));
	}
}
