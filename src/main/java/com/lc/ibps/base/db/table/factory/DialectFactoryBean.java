/*
 * Spring factory bean that exposes one dialect for the configured dbType, created on the first
 * getObject call and returned from the cache afterwards.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.framework.table.IDialect;

import org.springframework.beans.factory.FactoryBean;

/**
 * 按 dbType 创建方言。
 */
public class DialectFactoryBean implements FactoryBean<IDialect> {
	private String dbType;
	private IDialect dialect;

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	@Override
	public synchronized IDialect getObject() {
		if (dialect == null) {
			// An unset or unsupported dbType makes this throw on first use rather than at wiring.
			dialect = DatabaseFactory.getDialect(dbType);
		}
		return dialect;
	}

	@Override
	public Class<?> getObjectType() {
		return IDialect.class;
	}
}
