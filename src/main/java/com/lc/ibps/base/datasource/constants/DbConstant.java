/*
 * Builds the classpath folders of the init and upgrade SQL scripts for one database type.
 */
package com.lc.ibps.base.datasource.constants;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 数据库脚本目录（类路径）。
 */
public class DbConstant {

	/**
	 * 初始化建表脚本目录
	 */
	public static String getDirAutoDDLSQL(String dbType) {
		// For example, "mysql" gives "sql/auto/mysql/ddl". A null type gives "sql/auto/null/ddl".
		return StringUtil.build("sql/auto/", dbType, "/ddl");
	}

	/**
	 * 初始化数据脚本目录
	 */
	public static String getDirAutoDMLSQL(String dbType) {
		return StringUtil.build("sql/auto/", dbType, "/dml");
	}

	/**
	 * 升级建表脚本目录
	 */
	public static String getDirAutoUpgradeDDLSQL(String dbType) {
		return StringUtil.build("sql/upgrade/", dbType, "/ddl");
	}

	/**
	 * 升级数据脚本目录
	 */
	public static String getDirAutoUpgradeDMLSQL(String dbType) {
		// Upgrade scripts sit under "sql/upgrade/" with the same ddl and dml split as the init
		// scripts.
		return StringUtil.build("sql/upgrade/", dbType, "/dml");
	}
}
