package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

/**
 * Map数据的唯一属性校验器。
 */
public class MapUniquePropertyValidator {
	protected final IConcurrentCollectionManager concurrentCollectionManager;
	protected final JdbcTemplateProvider jdbcTemplateProvider;

	public MapUniquePropertyValidator(IConcurrentCollectionManager concurrentCollectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
		this.concurrentCollectionManager = concurrentCollectionManager;
		this.jdbcTemplateProvider = jdbcTemplateProvider;
	}
}
