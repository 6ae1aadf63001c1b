/*
 * Base Spring factory bean for database-specific components. The setters collect dbType and the
 * shared dependencies. getObject builds the instance once through the subclass's create, then
 * injects commonDao and jdbcTemplate.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IDbType;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 按 dbType 创建并缓存一个实例，交给它 jdbcTemplate 和 commonDao。
 */
abstract class AbstractDbTypeFactoryBean<T extends IDbType> implements FactoryBean<T> {
	protected String dbType;
	private ICommonDao<?> commonDao;
	private JdbcTemplate jdbcTemplate;
	/**
	 * Cached product; null until the first getObject call.
	 */
	private T object;

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setCommonDao(ICommonDao<?> commonDao) {
		this.commonDao = commonDao;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 从 DatabaseFactory 创建新实例，并设置其余依赖
	 */
	protected abstract T create();

	@Override
	public synchronized T getObject() {
		// synchronized together with the null check makes create run once, even with concurrent
		// callers. Setters called after that do not reach the cached instance.
		if (object == null) {
			object = create();
			object.setCommonDao(commonDao);
			object.setJdbcTemplate(jdbcTemplate);
		}
		return object;
	}
}
