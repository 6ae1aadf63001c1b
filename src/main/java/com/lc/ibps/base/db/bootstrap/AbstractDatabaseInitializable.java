/*
 * Base class for startup initializers that work per tenant schema. It adds a lookup of the schemas
 * that the tenant provider gives.
 */
package com.lc.ibps.base.db.bootstrap;

import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * 数据库初始化器的父类。
 */
public abstract class AbstractDatabaseInitializable extends AbstractInitializable {

	/**
	 * 租户提供者给出的所有租户schema：键为数据源别名，值为schema名。
	 */
	protected OperatorParamter[] loadSchemas() {
		// Loads the provider again on every call and asks it for the schemas of the current
		// provider id.
		return TenantUtil.SpiTenantProviderUtil.load().getSchemas(TenantUtil.getProviderId());
	}
}
