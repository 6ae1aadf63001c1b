/*
 * Routes each connection request to a registered target by the alias in DbContextHolder. Targets
 * can be added at runtime: each addition rebuilds the resolved map of the router.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：按 DbContextHolder 中的别名路由，没有别名或别名未注册时用默认数据源。
 */
public class DynamicDataSource extends AbstractRoutingDataSource {
	/**
	 * A concurrent map, so threads can add entries while others read.
	 */
	private final Map<Object, Object> targetDataSources = new ConcurrentHashMap<Object, Object>();

	public DynamicDataSource(DataSource defaultTargetDataSource) {
		setDefaultTargetDataSource(defaultTargetDataSource);
		// Passes this same map instance to the superclass, so later puts take effect once
		// afterPropertiesSet runs again.
		setTargetDataSources(targetDataSources);
	}

	@Override
	protected Object determineCurrentLookupKey() {
		// A null key, or an alias with no resolved target, sends AbstractRoutingDataSource to the
		// default target.
		return DbContextHolder.getDataSource();
	}

	/**
	 * 添加（replace为true时替换）数据源并刷新路由。
	 */
	public void addTargetDataSource(String alias, DataSource dataSource, boolean replace) {
		if (replace) {
			targetDataSources.put(alias, dataSource);
		} else {
			targetDataSources.putIfAbsent(alias, dataSource);
		}
		// Rebuilds the resolved targets from targetDataSources. Without this step, a new alias
		// would not be routable.
		afterPropertiesSet();
	}
}
