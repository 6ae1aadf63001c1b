/*
 * Works out the current database type and reads the live schema name of a data source.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.CannotGetJdbcConnectionException;

/**
 * 数据库类型与schema。
 */
public class DbUtil {

	/**
	 * 当前线程的数据库类型，未设置时取 db.dbType（默认mysql）。
	 */
	public static String getCurDBtype() {
		String dbType = DbContextHolder.getDbType();
		// A blank thread value counts as unset.
		if (StringUtil.isNotBlank(dbType)) {
			return dbType;
		}
		return AppUtil.getProperty("db.dbType", "mysql");
	}

	/**
	 * 数据源的当前schema（没有schema的数据库取catalog）；别名为空时取默认数据源。
	 */
	public static String getDBSchemaByAlias(String alias) {
		if (StringUtil.isBlank(alias)) {
			alias = DataSourceUtil.getDefaultDsAlias();
		}
		// Try-with-resources closes the connection even when reading the schema fails.
		try (Connection connection = DataSourceUtil.getDataSourceByAlias(alias).getConnection()) {
			String schema = connection.getSchema();
			// Uses the catalog when the driver reports no schema.
			return StringUtil.isNotBlank(schema) ? schema : connection.getCatalog();
		} catch (SQLException e) {
			// Only SQLException is wrapped, in Spring's unchecked exception. The BaseException for
			// an unknown alias passes through unchanged.
			throw new CannotGetJdbcConnectionException(StringUtil.build("Failed to read the schema of data source '", alias, "'"), e);
		}
	}
}
