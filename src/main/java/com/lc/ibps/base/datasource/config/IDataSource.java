package com.lc.ibps.base.datasource.config;

import java.util.Map;

import javax.sql.DataSource;

/**
 * 宿主应用提供的其他数据源。
 */
public interface IDataSource {
	/**
	 * 按别名返回所有数据源
	 */
	Map<String, DataSource> getAllDataSourceMap();
}
