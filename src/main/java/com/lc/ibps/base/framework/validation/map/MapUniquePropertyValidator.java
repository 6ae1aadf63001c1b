/*
 * Declares a map-data unique-property validator that is constructed from a concurrent collection
 * manager and a JDBC template provider and has no other members.
 */
package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

/**
 * Map数据的唯一属性校验器。
 */
public class MapUniquePropertyValidator {

	public MapUniquePropertyValidator(IConcurrentCollectionManager concurrentCollectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
	}
}
