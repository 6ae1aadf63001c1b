/*
 * Service-provider contract for tenant-aware SQL. It resolves a tenant's schema, data-source alias
 * and schema type, and rewrites DDL or DML text to target the tenant schema. Each rewrite is
 * reached either by tenant id and provider id or directly by tenant name, and implementations
 * declare the database type they serve.
 */
package com.lc.ibps.base.db.tenant.spi;

import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * 租户SQL策略，经 META-INF/services 加载。
 */
public interface SpiTenantService {
	/**
	 * 是否框架的默认实现
	 */
	boolean isDefault();

	/**
	 * 适用的数据库类型
	 */
	String getDbType();

	String getSchema(String tenantId);

	String getSchemaName(String tenantId, String providerId);

	String getDsAlias(String tenantId, String providerId);

	/**
	 * schema 或 table
	 */
	String getSchemaType(String tenantId, String providerId);

	String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters);

	String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters);

	String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters);

	String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters);
}
