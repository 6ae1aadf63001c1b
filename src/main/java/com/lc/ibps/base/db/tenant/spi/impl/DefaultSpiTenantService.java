/*
 * Default tenant SQL strategy. Each lookup calls provider(), which loads a
 * SpiTenantProviderService only when tenancy is enabled; otherwise the lookup returns an empty
 * string. The ByTenantId SQL methods first turn the tenant id into a schema name through
 * getSchemaName and then call the matching ByTenantName method. That method prefixes the SQL
 * through TenantSqlScriptUtil, or returns it unchanged when tenancy is off.
 */
package com.lc.ibps.base.db.tenant.spi.impl;

import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.spi.SpiTenantProviderService;
import com.lc.ibps.base.db.tenant.spi.SpiTenantService;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TenantSqlScriptUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * 默认租户SQL策略：schema名、数据源别名和schema类型取自租户提供者，SQL加上租户schema前缀。
 * 未启用租户时不询问提供者，返回空值和原SQL。
 */
public class DefaultSpiTenantService implements SpiTenantService {

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public String getDbType() {
		// Reports whatever database type DbUtil gives at call time, not a fixed value.
		return DbUtil.getCurDBtype();
	}

	private static SpiTenantProviderService provider() {
		// Tenancy is checked on every call, so no provider reference is kept in this class.
		return TenantUtil.isTenantEnabled() ? TenantUtil.SpiTenantProviderUtil.load() : null;
	}

	@Override
	public String getSchema(String tenantId) {
		return getSchemaName(tenantId, TenantUtil.getProviderId());
	}

	@Override
	public String getSchemaName(String tenantId, String providerId) {
		SpiTenantProviderService provider = provider();
		// Returns an empty string, not null, when tenancy is off.
		return provider == null ? "" : provider.getSchemaName(tenantId, providerId);
	}

	@Override
	public String getDsAlias(String tenantId, String providerId) {
		SpiTenantProviderService provider = provider();
		return provider == null ? "" : provider.getDsAlias(tenantId, providerId);
	}

	@Override
	public String getSchemaType(String tenantId, String providerId) {
		SpiTenantProviderService provider = provider();
		return provider == null ? "" : provider.getSchemaType(tenantId, providerId);
	}

	@Override
	public String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
		// With tenancy off the resolved name is empty, but the tenant-name form then returns
		// sourceSql unchanged.
		return getSchemaDdlSqlByTenantName(getSchemaName(tenantId, providerId), sourceSql, paramters);
	}

	@Override
	public String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
		// DDL-only formatting; the DML path uses formatSchema, which handles both kinds.
		return TenantUtil.isTenantEnabled() ? TenantSqlScriptUtil.formatSchemaForDDL(sourceSql, tenantName) : sourceSql;
	}

	@Override
	public String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
		// Same resolution as the DDL form: tenant id to schema name, then the tenant-name method.
		return getSchemaDmlSqlByTenantName(getSchemaName(tenantId, providerId), sourceSql, paramters);
	}

	/**
	 * 表操作、视图操作和JdbcTemplateProvider的所有SQL（含CREATE/DROP TABLE、COMMENT ON、索引等DDL）都经此方法，
	 * 故用同时处理DML和DDL的formatSchema。
	 */
	@Override
	public String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
		return TenantUtil.isTenantEnabled() ? TenantSqlScriptUtil.formatSchema(sourceSql, tenantName) : sourceSql;
	}
}
