/*
 * Registers extra data sources with the dynamic data source once the Spring context has refreshed.
 * It first adds every DataSource bean in the context, then every entry that the injected
 * IDataSource returns, into the bean named "dataSource".
 */
package com.lc.ibps.base.db.listener;

import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 监听调用初始化动态数据源。
 *
 */
public class DataSourceInitListener implements ApplicationListener<ContextRefreshedEvent>{

	 protected final static Logger logger = LoggerFactory.getLogger(DataSourceInitListener.class);
	 /**
	  * ContextRefreshedEvent can arrive more than once, so this flag limits registration to the
	  * first event this listener sees.
	  */
	 private boolean initialized = false;
	 
	 @Resource
	 @Lazy
	 private IDataSource iDataSource;

	public DataSourceInitListener() {
		if (logger.isDebugEnabled()) {
			logger.debug("DataSourceInitListener init...");
		}
	}
		
	@Override
	public void onApplicationEvent(ContextRefreshedEvent ev) {
		//是否已经初始化
		if (initialized) {
			return;
		}
		// Set before the work runs, so a failure below still prevents a retry on a later refresh.
		initialized = true;
		
		if (logger.isDebugEnabled()) {
			logger.debug("DataSource initialize by listener...");
		}
		
		ApplicationContext context = ev.getApplicationContext();
		
		//动态数据源
		DynamicDataSource dynamicDataSource = (DynamicDataSource)context.getBean("dataSource");
		
		Map<String, DataSource> mapDataSource = context.getBeansOfType(DataSource.class);
		addDataSource(mapDataSource, dynamicDataSource);
		
		if (iDataSource != null) {
			Map<String, DataSource> dataSourceMap = iDataSource.getAllDataSourceMap();
			addDataSource(dataSourceMap, dynamicDataSource);
		}
	}

	/**
	 * 将映射中的数据源添加到动态数据源（跳过 "dataSource" 本身）。
	 */
	private void addDataSource(Map<String, DataSource> maps, DynamicDataSource dynamicDataSource) {
		// A failure is logged and skips only the failing alias; the entries after it are still
		// added.
		Set<String> keySet = maps.keySet();
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			String alias = iterator.next();
			// The context bean map includes the dynamic data source itself under "dataSource", so
			// that entry is skipped.
			if (alias.equals("dataSource")) {
				continue;
			}
			DataSource dataSource = maps.get(alias);
			try {
				DataSourceUtil.addDataSource(alias, dataSource, dynamicDataSource, false);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

}
