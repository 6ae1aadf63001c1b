/*
 * Creates the index operator for dbType and injects the configured dialect; the parent then adds
 * commonDao and jdbcTemplate and caches the result.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.framework.table.IDialect;
import com.lc.ibps.base.framework.table.IIndexOperator;

/**
 * 按 dbType 创建索引操作。
 */
public class IndexOperatorFactoryBean extends AbstractDbTypeFactoryBean<BaseIndexOperator> {
	private IDialect dialect;

	public void setDialect(IDialect dialect) {
		this.dialect = dialect;
	}

	@Override
	protected BaseIndexOperator create() {
		// Cast to BaseIndexOperator to reach setDialect; a registered operator outside that
		// hierarchy would throw ClassCastException.
		BaseIndexOperator indexOperator = (BaseIndexOperator) DatabaseFactory.getIndexOperator(dbType);
		indexOperator.setDialect(dialect);
		return indexOperator;
	}

	@Override
	public Class<?> getObjectType() {
		return IIndexOperator.class;
	}
}
