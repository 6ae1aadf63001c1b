/*
 * Pairs each platform error with a numeric code and an English message. DataSourceUtil, for
 * example, throws a BaseException that carries ERROR_DATASOURCE_ALIAS's code and its text followed
 * by the alias.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及其说明。
 */
public enum StateEnum {
	/**
	 * 初始化或升级数据库的SQL脚本执行失败
	 */
	ERROR_SQL_INITIALIZE(6010001, "Failed to execute the database initialize sql script"),
	/**
	 * 非空字段没有默认值
	 */
	ERROR_SQL_FIELD_NOT_DEFAULT(6010002, "A NOT NULL column must have a default value"),
	/**
	 * 启用租户时没有当前租户
	 */
	ERROR_TENANT_NO(6020001, "No current tenant while tenancy is enabled"),
	/**
	 * 数据源别名未注册
	 */
	ERROR_DATASOURCE_ALIAS(6030001, "No data source registered under the alias");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
