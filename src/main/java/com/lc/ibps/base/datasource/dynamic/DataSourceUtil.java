/*
 * Registers data sources in the DynamicDataSource bean and looks them up by alias. The default
 * alias falls back to the default target when it was never registered.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import javax.sql.DataSource;

/**
 * 动态数据源的注册与查找。
 */
public class DataSourceUtil {
	private static final String DEFAULT_DS_ALIAS = "dataSourceDef";

	public static String getDefaultDsAlias() {
		return DEFAULT_DS_ALIAS;
	}

	public static void addDataSource(String alias, DataSource dataSource, DynamicDataSource dynamicDataSource, boolean replace) {
		// With replace false, an alias that is already registered keeps its old data source.
		dynamicDataSource.addTargetDataSource(alias, dataSource, replace);
	}

	/**
	 * 按别名取已注册的数据源；默认别名尚未注册时取动态数据源的默认数据源。
	 */
	public static DataSource getDataSourceByAlias(String alias) {
		DynamicDataSource dynamicDataSource = AppUtil.getBean(DynamicDataSource.class);
		// Reads the map that the router resolved on its last refresh, so a data source added
		// without a refresh is not visible here.
		DataSource dataSource = dynamicDataSource.getResolvedDataSources().get(alias);
		if (dataSource == null && DEFAULT_DS_ALIAS.equals(alias)) {
			// Only the default alias gets this fallback. Any other unknown alias ends in the
			// exception below.
			dataSource = dynamicDataSource.getResolvedDefaultDataSource();
		}
		if (dataSource == null) {
			// The message is the StateEnum text plus the alias, for example "...under the alias:
			// ds2".
			throw new BaseException(StateEnum.ERROR_DATASOURCE_ALIAS.getCode(), StringUtil.build(StateEnum.ERROR_DATASOURCE_ALIAS.getText(), ": ", alias));
		}
		return dataSource;
	}
}
