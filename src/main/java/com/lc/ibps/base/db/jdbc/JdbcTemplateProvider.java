/*
 * Runs SQL through Spring JdbcTemplate while adapting it to the current tenant. Most methods
 * follow one path: when tenancy is enabled, the SQL is rewritten either per tenant id or for the
 * tenant's schema; then, if the tenant has a real data source alias, a template for that alias
 * replaces the one the caller passed. Templates are cached per alias in a per-thread map held in a
 * TransmittableThreadLocal, which remove() clears. Transactional methods build a
 * TransactionTemplate and run a callback that returns a Throwable instead of throwing. Any
 * Throwable returned that way is rethrown wrapped in RuntimeException.
 */
package com.lc.ibps.base.db.jdbc;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.lang.Nullable;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 提供jdbcTemplate的service
 */
public class JdbcTemplateProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcTemplateProvider.class);
    /**
     * 提供默认的jdbcTemplate
     */
    @Resource
    @Lazy
    protected JdbcTemplate jdbcTemplate;

    /**
     * Used by both createTransactionTemplate methods, so every transactional method here depends
     * on this being injected.
     */
    @Autowired
    @Lazy
    private PlatformTransactionManager transactionManager;
    /**
     * 存放其他数据源
     */
    private ThreadLocal<Map<String, JdbcTemplate>> jdbcTemplate4otherDsMap = new TransmittableThreadLocal<>();

    /**
     * Leaves jdbcTemplate and transactionManager to field injection.
     */
    public JdbcTemplateProvider() {
    }

    /**
     * Sets the default template directly; transactionManager is still set only by injection.
     */
    public JdbcTemplateProvider(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Drops this thread's alias-to-template cache so later work on a reused thread starts empty;
     * getJdbcTemplate4otherDsMap builds a fresh map on next use.
     */
    public void remove(){
        jdbcTemplate4otherDsMap.remove();
    }

    /**
     * REQUIRED joins a transaction already open on this thread or starts a new one. Every
     * transactional method uses this except the four-argument executeSqlsInTranscation4Tenant.
     */
    public TransactionTemplate createTransactionTemplate() {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        return template;
    }

    /**
     * propagationBehavior must be one of the TransactionDefinition PROPAGATION_* constants; Spring
     * rejects other values with IllegalArgumentException.
     */
    public TransactionTemplate createTransactionTemplate(int propagationBehavior) {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setPropagationBehavior(propagationBehavior);
        return template;
    }

    /**
     * Lazily creates the calling thread's cache, so the result is never null.
     */
    public Map<String, JdbcTemplate> getJdbcTemplate4otherDsMap() {

        // The first call on a thread finds null and installs an empty ConcurrentHashMap. That map
        // throws NullPointerException on a null key or value, so a null alias or a null lookup
        // result cannot be stored.
        if (jdbcTemplate4otherDsMap.get() == null) {
            Map<String,JdbcTemplate> map = new ConcurrentHashMap<>();
            jdbcTemplate4otherDsMap.set(map);
        }
        return jdbcTemplate4otherDsMap.get();
    }

    /**
     * 按数据源别名获取jdbcTemplate，别名为空时取默认数据源
     * @param dsAlias 数据源别名
     * @return jdbcTemplate
     */
    public JdbcTemplate getJdbcTemplate(String dsAlias) {
        // A blank or null alias resolves to the default data source and is looked up afresh on
        // every call, overwriting its cached entry. A named alias is looked up only once per
        // thread.
        if (StringUtil.isBlank(dsAlias)) {
            dsAlias = DataSourceUtil.getDefaultDsAlias();
            JdbcTemplate jdbcTemplateDefault = TableMetaUtil.getJdbcTemplateByDsAlias(dsAlias);
            Map<String, JdbcTemplate> map = getJdbcTemplate4otherDsMap();
            map.put(dsAlias, jdbcTemplateDefault);
            return jdbcTemplateDefault;
        }
        Map<String, JdbcTemplate> map = getJdbcTemplate4otherDsMap();
        // Cache hit: returns without calling TableMetaUtil.
        if (map.containsKey(dsAlias)) {
            return map.get(dsAlias);
        }
        // Cache miss: the alias is resolved once and stored, so later calls on this thread reuse
        // it until remove() is called.
        JdbcTemplate jdbcTemplateOther = TableMetaUtil.getJdbcTemplateByDsAlias(dsAlias);
        map.put(dsAlias, jdbcTemplateOther);
        return jdbcTemplateOther;
    }

    /**
     * 插入数据,返回插入数据的ID
     *
     * @param jdbcTemplate 数据源
     */
    public int insertAndGetAutoIncrementId(JdbcTemplate jdbcTemplate, String insertSql, final Object[] values) {
        // Logs the SQL at debug level before and after tenant rewriting, so both forms can be
        // compared.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("before insert sql={}", insertSql);
        }
        String tenantInsertSql = insertSql;
        // The schema-name lookup runs with ignoreOne set. The finally block clears that flag even
        // when the lookup throws, so it does not stay set for later statements on this thread.
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            }catch (Exception e){
                throw e;
            }finally {
                TenantContext.clearIgnoreOne();
            }

            // Schema type "table" (in any case) takes precedence: the SQL is rewritten by tenant
            // id. Otherwise a non-blank schema name rewrites it for that schema. With neither, the
            // SQL runs unchanged.
            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                tenantInsertSql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, insertSql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                tenantInsertSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, insertSql);
            }
        }

        // Copied into a final local because the anonymous PreparedStatementCreator below captures
        // it.
        final String insertSqlAfter = tenantInsertSql;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("after insert sql={}", insertSqlAfter);
        }
        // Collects the keys the driver returns because the statement is prepared with
        // RETURN_GENERATED_KEYS.
        KeyHolder keyHolder = new GeneratedKeyHolder();

        // A non-blank real alias for the current tenant switches to that alias's template; a blank
        // alias keeps the template passed in.
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        if(StringUtil.isBlank(dsAlias)) {
            jdbcTemplate.update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                    PreparedStatement ps = con.prepareStatement(insertSqlAfter, Statement.RETURN_GENERATED_KEYS);
                    // Binds values in order to 1-based JDBC parameters. For example, values {"a",
                    // 5} sets parameter 1 to "a" and parameter 2 to 5. A null values array throws
                    // NullPointerException when the statement is created.
                    for (int i = 0; i <= values.length - 1; i++) {
                        ps.setObject(i + 1, values[i]);
                    }
                    return ps;
                }
            }, keyHolder);
        } else {
            // Reassigns only the parameter; the jdbcTemplate field and the caller's reference are
            // unchanged.
            jdbcTemplate = this.getJdbcTemplate(dsAlias);
            jdbcTemplate.update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                    PreparedStatement ps = con.prepareStatement(insertSqlAfter, Statement.RETURN_GENERATED_KEYS);
                    for (int i = 0; i <= values.length - 1; i++) {
                        ps.setObject(i + 1, values[i]);
                    }
                    return ps;
                }
            }, keyHolder);
        }
        // PostgreSQL returns every column of the row as a key: the first column is taken as the ID.
        // intValue() truncates keys beyond the int range.
        Number key = (Number) keyHolder.getKeyList().get(0).values().iterator().next();
        // If the insert produced no keys, getKeyList().get(0) above throws
        // IndexOutOfBoundsException before this point.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ID={}", key.intValue());
        }
        return key.intValue();
    }

    /********************************开始事务***************************************/
    public void executeSqlInTranscation(String sql, List<Object[]> args) {
        // Starts from the injected default template, which a tenant alias may still replace.
        executeSqlInTranscation(jdbcTemplate, sql, args);
    }

    /**
     * Here the tenant alias is resolved before the SQL rewrite, and both steps run before the
     * transaction begins. The callback therefore receives the final SQL and template.
     */
    public void executeSqlInTranscation(JdbcTemplate jdbcTemplateIn, String sql, List<Object[]> args) {
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        JdbcTemplate jdbcTemplate = jdbcTemplateIn;
        if (StringUtil.isNotBlank(dsAlias)) {
           jdbcTemplate = this.getJdbcTemplate(dsAlias);
        }
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            }catch (Exception e){
                throw e;
            }finally {
                TenantContext.clearIgnoreOne();
            }

            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        //事务
        Throwable result = createTransactionTemplate().execute(new TransactionCallbackForSql(jdbcTemplate, sql, args));
        // A non-null Throwable from the callback is rethrown wrapped in RuntimeException, so the
        // caller sees the failure only after execute has returned.
        if (null != result) {
            throw new RuntimeException(result);
        }
    }

    /**
     * Same as the three-argument form, but also hands execution to the callback along with the
     * statement.
     */
    public void executeSqlInTranscation(String sql, List<Object[]> args, Function<Void, Void> execution) {
        executeSqlInTranscation(jdbcTemplate, sql, args, execution);
    }

    public void executeSqlInTranscation(JdbcTemplate jdbcTemplateIn, String sql, List<Object[]> args, Function<Void, Void> execution) {
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        JdbcTemplate jdbcTemplate = jdbcTemplateIn;
        if (StringUtil.isNotBlank(dsAlias)) {
            jdbcTemplate = this.getJdbcTemplate(dsAlias);
        }
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            }catch (Exception e){
                throw e;
            }finally {
                TenantContext.clearIgnoreOne();
            }

            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        //事务
        Throwable result = createTransactionTemplate().execute(new TransactionCallbackForSql(jdbcTemplate, sql, args, execution));
        // Same failure handling as the form without execution: a returned Throwable is wrapped and
        // rethrown.
        if (null != result) {
            throw new RuntimeException(result);
        }
    }

    /**
     * Each map key is one SQL statement, and its value is the list of argument rows for it.
     */
    public void executeSqlsInTranscation(Map<String, List<Object[]>> sqls) {
        executeSqlsInTranscation(jdbcTemplate, sqls);
    }

    /**
     * Passing null selects the Function overload, since null cannot be an int. This path therefore
     * runs under REQUIRED propagation.
     */
    public void executeSqlsInTranscation(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls) {
        executeSqlsInTranscation(jdbcTemplate, sqls, null);
    }

    /**
     * Reaches the executeSqlsInTranscation4Tenant overload that honours propagationBehavior.
     */
    public void executeSqlsInTranscation(Map<String, List<Object[]>> sqls, int propagationBehavior) {
        executeSqlsInTranscation(jdbcTemplate, sqls, propagationBehavior);
    }

    public void executeSqlsInTranscation(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls, int propagationBehavior) {
        executeSqlsInTranscation(jdbcTemplate, sqls, propagationBehavior, null);
    }

    /**
     * Only this chain passes the caller's propagation through; the other batch overloads end in
     * REQUIRED.
     */
    public void executeSqlsInTranscation(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls, int propagationBehavior, Function<Void, Void> execution) {
        executeSqlsInTranscation4Tenant(jdbcTemplateIn, sqls, propagationBehavior, execution);
    }

    public void executeSqlsInTranscation4Tenant(Map<String, List<Object[]>> sqls) {
        executeSqlsInTranscation4Tenant(jdbcTemplate, sqls);
    }

    /**
     * transSqls rewrites every statement before the transaction starts, so a failing tenant lookup
     * throws before any SQL runs.
     */
    public void executeSqlsInTranscation4Tenant(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls) {
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        JdbcTemplate jdbcTemplate = jdbcTemplateIn;
        if (StringUtil.isNotBlank(dsAlias)) {
            jdbcTemplate = this.getJdbcTemplate(dsAlias);
        }
        //事务
        Throwable result = createTransactionTemplate().execute(new TransactionCallbackForSqls(jdbcTemplate, transSqls(sqls)));
        // A returned Throwable becomes a RuntimeException after execute completes.
        if (null != result) {
            throw new RuntimeException(result);
        }
    }

    public void executeSqlsInTranscation(Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
        executeSqlsInTranscation(jdbcTemplate, sqls, execution);
    }

    public void executeSqlsInTranscation(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
        executeSqlsInTranscation4Tenant(jdbcTemplateIn, sqls, execution);
    }

    public void executeSqlsInTranscation4Tenant(Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
        executeSqlsInTranscation4Tenant(jdbcTemplate, sqls, execution);
    }

    /**
     * Same as the two-argument form, plus execution handed to TransactionCallbackForSqls.
     */
    public void executeSqlsInTranscation4Tenant(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        JdbcTemplate jdbcTemplate = jdbcTemplateIn;
        if (StringUtil.isNotBlank(dsAlias)) {
            jdbcTemplate = this.getJdbcTemplate(dsAlias);
        }
        //事务
        Throwable result = createTransactionTemplate().execute(new TransactionCallbackForSqls(jdbcTemplate, transSqls(sqls), execution));
        if (null != result) {
            throw new RuntimeException(result);
        }
    }

    /**
     * propagationBehavior decides how this batch relates to an outer transaction. For example,
     * PROPAGATION_REQUIRES_NEW runs it in its own transaction, separate from the caller's.
     */
    public void executeSqlsInTranscation4Tenant(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls, int propagationBehavior, Function<Void, Void> execution) {
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        JdbcTemplate jdbcTemplate = jdbcTemplateIn;
        if (StringUtil.isNotBlank(dsAlias)) {
            jdbcTemplate = this.getJdbcTemplate(dsAlias);
        }
        //事务
        Throwable result = createTransactionTemplate(propagationBehavior).execute(new TransactionCallbackForSqls(jdbcTemplate, transSqls(sqls), execution));
        if (null != result) {
            throw new RuntimeException(result);
        }
    }

    /********************************结束事务***************************************/
    public void batchUpdate(String sql, final List<Object[]> args) {
        batchUpdate(jdbcTemplate, sql, args);
    }

    /**
     * The SQL is rewritten once, and the same statement is then run for each argument row.
     */
    public void batchUpdate(JdbcTemplate jdbcTemplate, String sql, final List<Object[]> args) {
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            }catch (Exception e){
                throw e;
            }finally {
                TenantContext.clearIgnoreOne();
            }

            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }

        // The alias is resolved after rewriting. A non-blank alias swaps the template; a blank
        // alias uses the one passed in.
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        if(StringUtil.isBlank(dsAlias)) {
            jdbcTemplate.batchUpdate(sql, args);
        } else {
            jdbcTemplate = this.getJdbcTemplate(dsAlias);
            jdbcTemplate.batchUpdate(sql, args);
        }
    }

    /**
     * query
     */
    public SqlRowSet queryForRowSet(String sql, @Nullable Object... args) {
        return queryForRowSet(jdbcTemplate, sql, args);
    }


    /**
     * 不切换数据源
     * queryForRowSetByPrimary
     */
    public SqlRowSet queryForRowSetByPrimary(JdbcTemplate jdbcTemplate, String sql, @Nullable Object... args) {
        // Runs the SQL exactly as given on the given template, with no tenant rewrite and no alias
        // switch.
        return jdbcTemplate.queryForRowSet(sql, args);
    }


    /**
     * @param dsAlias：可以为空
     */
    public SqlRowSet queryForRowSetByPrimary4Tenant(String dsAlias, JdbcTemplate jdbcTemplate, String sql, @Nullable Object... args) {
        // Only a blank dsAlias triggers the lookup. In that case the passed template is always
        // replaced: when the tenant has no real alias, getJdbcTemplate falls back to the default
        // data source. A non-blank dsAlias keeps the caller's template.
        if (StringUtil.isBlank(dsAlias)) {
            dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
            jdbcTemplate = this.getJdbcTemplate(dsAlias);
        }
        // The SQL is rewritten only when tenancy is enabled, the current tenant id is not "-999",
        // and TenantContext.isTenantDatasource() is false. Otherwise it runs unchanged on the
        // chosen template.
        boolean isTenant = TenantUtil.isTenantEnabled() && !"-999".equals(TenantContext.getCurrentTenantId());
        if (isTenant && !TenantContext.isTenantDatasource()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } catch (Exception e) {
                throw e;
            } finally {
                TenantContext.clearIgnoreOne();
            }

            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        return jdbcTemplate.queryForRowSet(sql, args);
    }

    /**
     * queryForRowSet
     */
    public SqlRowSet queryForRowSet(JdbcTemplate contextJdbcTemplate, String sql, @Nullable Object... args) {
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } catch (Exception e) {
                throw e;
            } finally {
                TenantContext.clearIgnoreOne();
            }

            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }

        // The rewritten SQL runs either on the caller's template or on the template for the
        // tenant's alias.
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        if(StringUtil.isBlank(dsAlias)) {
            return contextJdbcTemplate.queryForRowSet(sql, args);
        } else {
            contextJdbcTemplate = this.getJdbcTemplate(dsAlias);
            return contextJdbcTemplate.queryForRowSet(sql, args);
        }
    }

    /**
     * query
     */
    public Map<String, Object> queryForMap(String sql, @Nullable Object... args) {
        return queryForMap(jdbcTemplate, sql, args);
    }

    /**
     * queryForMap
     */
    public Map<String, Object> queryForMap(JdbcTemplate contextJdbcTemplate, String sql, @Nullable Object... args) {
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } catch (Exception e) {
                throw e;
            } finally {
                TenantContext.clearIgnoreOne();
            }

            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        if(StringUtil.isBlank(dsAlias)) {
            // queryForMap expects exactly one row; Spring throws
            // IncorrectResultSizeDataAccessException when the query returns zero rows or more than
            // one.
            return contextJdbcTemplate.queryForMap(sql, args);
        } else {
            contextJdbcTemplate = this.getJdbcTemplate(dsAlias);
            return contextJdbcTemplate.queryForMap(sql, args);
        }
    }

    /**
     * query
     */
    public <R> List<R> query(RowMapper<R> rowMapper, String sql, @Nullable Object... args) {
        return query(jdbcTemplate, rowMapper, sql, args);
    }

    /**
     * query
     */
    public <R> List<R> query(JdbcTemplate contextJdbcTemplate, RowMapper<R> rowMapper, String sql, @Nullable Object... args) {
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } catch (Exception e) {
                throw e;
            } finally {
                TenantContext.clearIgnoreOne();
            }

            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        if(StringUtil.isBlank(dsAlias)) {
            // Passing args before rowMapper selects JdbcTemplate.query(String, Object[],
            // RowMapper), which maps each row through rowMapper.
            return contextJdbcTemplate.query(sql, args, rowMapper);
        } else {
            contextJdbcTemplate = this.getJdbcTemplate(dsAlias);
            return contextJdbcTemplate.query(sql, args, rowMapper);
        }
    }

    /**
     * Builds a new LinkedHashMap so statements keep the caller's iteration order, with each key
     * replaced by its rewritten SQL and its argument rows carried over. If two keys rewrite to the
     * same SQL, the later entry's rows replace the earlier ones.
     */
    private Map<String, List<Object[]>> transSqls(Map<String, List<Object[]>> sqls) {
        Map<String, List<Object[]>> map = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<Object[]>> sqlMap : sqls.entrySet()) {
            String sql = sqlMap.getKey();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("before execute sql={}", sql);
            }
            // Tenant state is read again for each entry, so the schema lookup and the ignoreOne
            // toggle repeat once per statement.
            if (TenantUtil.isTenantEnabled()) {
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                }catch (Exception e){
                    throw e;
                }finally {
                    TenantContext.clearIgnoreOne();
                }

                String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
                } else if (StringUtil.isNotBlank(schemaName)) {
                    sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
                }
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("after execute sql={}", sql);
            }
            map.put(sql, sqlMap.getValue());
        }
        return map;
    }
}
