/*
 * Builds the table operator for dbType and wires in the index operator and the dialect. The parent
 * then adds commonDao and jdbcTemplate and caches the operator.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.framework.table.IDialect;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableOperator;

/**
 * 按 dbType 创建表操作。
 */
public class TableOperatorFactoryBean extends AbstractDbTypeFactoryBean<ITableOperator> {
	private IIndexOperator indexOperator;
	private IDialect dialect;

	public void setIndexOperator(IIndexOperator indexOperator) {
		this.indexOperator = indexOperator;
	}

	public void setDialect(IDialect dialect) {
		this.dialect = dialect;
	}

	@Override
	protected ITableOperator create() {
		ITableOperator tableOperator = DatabaseFactory.getTableOperator(dbType);
		// Both setters must run before the first getObject call; values set later are not applied
		// to the cached operator.
		tableOperator.setIndexOperator(indexOperator);
		tableOperator.setDialect(dialect);
		return tableOperator;
	}

	@Override
	public Class<?> getObjectType() {
		return ITableOperator.class;
	}
}
