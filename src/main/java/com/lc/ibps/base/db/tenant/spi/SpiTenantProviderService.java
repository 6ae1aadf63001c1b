/*
 * Service-provider contract that supplies a tenant's schema name, data-source alias and schema
 * type, each looked up by tenant id and provider id.
 */
package com.lc.ibps.base.db.tenant.spi;

import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * 租户数据的来源，启用租户时由宿主应用经 META-INF/services 提供。
 */
public interface SpiTenantProviderService {
	/**
	 * 是否默认实现
	 */
	boolean isDefault();

	String getSchemaName(String tenantId, String providerId);

	String getDsAlias(String tenantId, String providerId);

	/**
	 * schema 或 table
	 */
	String getSchemaType(String tenantId, String providerId);

	/**
	 * 所有租户schema：键为数据源别名，值为schema名
	 */
	OperatorParamter[] getSchemas(String providerId);
}
