/*
 * Holds the alias and database type for the current thread. DynamicDataSource routes by the alias,
 * and DbUtil reads the type.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.alibaba.ttl.TransmittableThreadLocal;

/**
 * 当前线程使用的数据源别名及其数据库类型。
 */
public class DbContextHolder {
	/**
	 * TransmittableThreadLocal copies the values to child threads, and to pooled tasks when the
	 * executors are wrapped by that library.
	 */
	private static final ThreadLocal<String> DATA_SOURCE = new TransmittableThreadLocal<String>();
	private static final ThreadLocal<String> DB_TYPE = new TransmittableThreadLocal<String>();

	public static void setDataSource(String alias, String dbType) {
		// The alias and the type are set together so that the dialect choice matches the routed
		// database.
		DATA_SOURCE.set(alias);
		DB_TYPE.set(dbType);
	}

	public static String getDataSource() {
		return DATA_SOURCE.get();
	}

	public static String getDbType() {
		return DB_TYPE.get();
	}

	public static void clearDataSource() {
		// Clears both values, so a pooled thread that is reused does not keep routing to the
		// previous alias.
		DATA_SOURCE.remove();
		DB_TYPE.remove();
	}
}
