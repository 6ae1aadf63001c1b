/*
 * Holds per-thread markers and the shared JDBC helpers that database-type operators build on. Two
 * TransmittableThreadLocal slots carry a "need local" marker and a current alias for the calling
 * thread. Subclasses use the injected JdbcTemplate, common DAO and dialect. execute rewrites a
 * statement for the current tenant when multi-tenancy is on: it adds a tenant condition in table
 * mode, or qualifies the statement with the tenant's schema otherwise. It then runs the statement
 * on the JdbcTemplate for the tenant's data-source alias if one resolves, else on the injected
 * template.
 */
package com.lc.ibps.base.db.table.base;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IDbType;
import com.lc.ibps.base.framework.table.IDialect;
import com.lc.ibps.base.saas.context.TenantContext;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 基础DbType
 *
 *
 */
public class BaseDbType implements IDbType {
	//线程本地变量
	private ThreadLocal<String> needLocal = new TransmittableThreadLocal<String>();
	/**
	 * Per-thread alias slot, read and cleared through the three alias methods below; callers that
	 * set it should remove it so the value does not stay on a reused thread.
	 */
	private ThreadLocal<String> currentAlias = new TransmittableThreadLocal<String>();

    /**
     * <p>Description: 设置线程本地变量</p>
     */
    @Override
	public void setNeedLocal(String value) {
		needLocal.set(value);
	}

    /**
     * <p>Description: 获得线程本地变量</p>
     */
    @Override
	public boolean isNeedLocal() {
		// Any non-blank string counts as set, so null (after removal or never set) and blank
		// strings both read as false.
		return StringUtil.isNotBlank(needLocal.get());
	}

    /**
     * <p>Description: 删除线程本地变量</p>
     */
    @Override
	public void removeNeedLocal() {
		needLocal.remove();
	}

	@Override
	public void setCurrentAlias(String value) {
		currentAlias.set(value);
	}
	@Override
	public String getCurrentAlias() {
		return currentAlias.get();
	}
	@Override
	public void removeCurrentAlias() {
		currentAlias.remove();
	}

    protected JdbcTemplate jdbcTemplate;

    protected ICommonDao<?> commonDao;

    protected Dialect dialect;

    @Override
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
	public void setCommonDao(ICommonDao<?> commonDao) {
        this.commonDao = commonDao;
    }

    @Override
	public void setDialect(IDialect dialect) {
        // Only Dialect implementations are accepted here; any other IDialect fails with a
        // ClassCastException at this cast.
        this.dialect = (Dialect) dialect;
    }

    /**
     * <p>Description: 执行sql，启用租户时加上租户的schema（schema模式）或租户条件（table模式），用租户的数据源执行 </p>
     */
    protected void execute(String sql) {
        OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", this.getDbType());
        // 判断是否启用了租户
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            // 不去经过租户切面取始终取实际的转换的租户名称
            String schemaName = null;
            try {
                // The one-shot ignore flag makes this schema-name lookup bypass tenant handling;
                // the finally block clears it even when the lookup throws, so the flag cannot
                // affect a later call on the same thread.
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } catch (Exception e) {
                throw e;
            } finally {
                // 确保执行块执行完成后清空一次性忽略处理
                TenantContext.clearIgnoreOne();
            }

            // 获取当前租户对应的schema类型
            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            // Table mode adds a tenant condition to the statement; in any other mode the statement
            // is schema-qualified only when a schema name resolved, and a blank name leaves it
            // unchanged.
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
            } else {
                if (StringUtil.isNotBlank(schemaName)) {
                    sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
                }
            }
        }
        // The alias is resolved even when tenancy is off; a blank alias falls back to the injected
        // template, otherwise the provider supplies a template for that alias.
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        if (StringUtil.isBlank(dsAlias)) {
            this.jdbcTemplate.execute(sql);
        } else {
            JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
            JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
            jdbcTemplate.execute(sql);
        }
    }

    /**
     * <p>Description: 获取dbType </p>
     */
    @Override
	public String getDbType() {
		return DbUtil.getCurDBtype();
	}

}
