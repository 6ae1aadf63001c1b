/*
 * Base class for table DDL operators: it builds column clauses for default values and NULL or NOT
 * NULL, creates index objects named after table and column, and runs SQL for the current tenant.
 * The query helpers and the batch path apply the same tenant rewrite as BaseDbType.execute. With
 * tenancy on, each statement gets a tenant condition in table mode or is schema-qualified
 * otherwise, with the DbUtil database type as the only parameter. batchUpdate splits long arrays
 * into pages, rewrites each page in place and sends it to the tenant alias's JdbcTemplate or the
 * injected one. Index creation and dropping go through the injected IIndexOperator, so
 * setIndexOperator must be called before them.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * 基础table父类
 *
 *
 */
public abstract class BaseTableOperator extends BaseDbType implements ITableOperator {
    private static Logger logger = LoggerFactory.getLogger(BaseTableOperator.class);
    protected ITableMeta tableMeta;
    protected IIndexOperator indexOperator;

    @Override
	public void setIndexOperator(IIndexOperator indexOperator) {
        this.indexOperator = indexOperator;
    }

    @Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
    }

    @Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
    }

    /**
     * 获取表元数据
     * @return
     */
    @Override
	public ITableMeta getTableMeta() {
        // Looks up the bean from the application context on every call instead of returning the
        // tableMeta field.
        return AppUtil.getBean(ITableMeta.class);
    }

    /**
     * 表字段 默认值
     *
     * @param column
     * @param sqlBuilder
     */
    protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
        String columnName = column.getName();
        String defaultValue = column.getDefaultValue();
        if (logger.isDebugEnabled()) {
            logger.debug("column {} is null {} default value is \"{}\" format value is \"{}\".", columnName,
                    column.getIsNull(), defaultValue, column.getFormat());
        }
        // 判断是否为空
        if (StringUtil.isBlank(defaultValue)) {
            // With no default, no DEFAULT clause is written; handlerException throws only for a
            // column that is not a primary key, not a foreign key, not nullable, and not blob or
            // clob. For example, isPk "N", isFk "N", isNull "N" and type "varchar" with no default
            // throws ERROR_SQL_FIELD_NOT_DEFAULT.
            handlerException(column, sqlBuilder);
        } else {
            // Column types are matched case-sensitively; number and int defaults are written
            // unquoted, date and datetime quoted, and every other type quoted through
            // setOtherDefaultValue.
            if ("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())) {
                setNumberDefaultValue(sqlBuilder, defaultValue);
            } else if ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) {
                setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
            } else {
                setOtherDefaultValue(sqlBuilder, defaultValue);
            }
        }
        // Only "Y" in any case gives NULL; any other value, including null, gives NOT NULL.
        // Example: type "int", default "0" and isNull "N" append " DEFAULT 0 NOT NULL ".
        if ("Y".equalsIgnoreCase(column.getIsNull())) {
            sqlBuilder.append(" NULL ");
        } else {
            sqlBuilder.append(" NOT NULL ");
        }
    }

    protected void handlerException(Column column, StringBuilder sqlBuilder) {
        // isPk and isFk must equal "N" exactly, while isNull is compared ignoring case, so a null
        // or lowercase pk or fk flag skips the exception.
        if ("N".equals(column.getIsPk()) && "N".equals(column.getIsFk()) && "N".equalsIgnoreCase(column.getIsNull())
                && !"blob".equals(column.getColumnType()) && !"clob".equals(column.getColumnType())) {
            throw new BaseException(StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getCode(),
                    StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getText());
        }
    }

    /**
     * Number 类型默认值
     *
     * @param sqlBuilder
     * @param defaultValue
     */
    protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
        sqlBuilder.append(" DEFAULT ");
        sqlBuilder.append(defaultValue);
    }

    /**
     * Date 类型默认值
     *
     * @param sqlBuilder
     * @param defaultValue
     * @param format
     */
    protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
        sqlBuilder.append(" DEFAULT ");
        // With quotes the value is wrapped in single quotes with inner quotes doubled; callers
        // passing false get the value appended as is.
        if (quotes) {
            sqlBuilder.append("'");
            sqlBuilder.append(quoteLiteral(defaultValue));
            sqlBuilder.append("'");
        } else {
            sqlBuilder.append(defaultValue);
        }
    }

    /**
     * 其他类型默认值
     *
     * @param sqlBuilder
     * @param defaultValue
     */
    protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
        sqlBuilder.append(" DEFAULT ");
        sqlBuilder.append("'");
        sqlBuilder.append(quoteLiteral(defaultValue));
        // The closing quote is followed by a space, so the NULL or NOT NULL that setDefaultValue
        // appends next gets a double space, which SQL tolerates.
        sqlBuilder.append("' ");
    }

    private static String quoteLiteral(String value) {
        // Doubles each single quote so the value stays one string literal, e.g. it's becomes
        // it''s; null stays null and StringBuilder appends it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    protected void createIndex(Column column) throws SQLException {
        Index idx = this.createIndexObject(column);
        // Throws NullPointerException if setIndexOperator was never called.
        indexOperator.createIndex(idx);
    }

    protected Index createIndexObject(Column column) {
        Index idx = new DefaultIndex();
        idx.setTableName(column.getTableName());
        // The index comment is the column comment with the suffix "_索引" appended.
        idx.setIndexComment(StringUtil.build(column.getComment(), "_索引"));
        idx.setIndexName(this.createIndexName(column));
        List<String> colList = new ArrayList<String>();
        colList.add(column.getName());
        idx.setColumnList(colList);
        return idx;
    }

    protected String createIndexName(Column column) {
        // For table "t_user" and column "name" this gives "idx_t_user_name"; dropIndex rebuilds
        // the name the same way, so changing the pattern stops it from finding indexes created
        // earlier.
        return StringUtil.build("idx_", column.getTableName(), "_", column.getName());
    }

    protected void dropIndex(Column column) throws SQLException {
        indexOperator.dropIndex(column.getTableName(), this.createIndexName(column));
    }

    /**
     * <p>Description: 查询单个对象 </p>
     *
     * @param sql
     * @param requiredType
     * @return
     *
     *
     */
    protected <T> T queryForObject(String sql, Class<T> requiredType) {

        OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", this.getDbType());
        // 判断是否启用了租户
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            // 不去经过租户切面取始终取实际的转换的租户名称
            String schemaName = null;
            try {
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
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
            } else {
                if (StringUtil.isNotBlank(schemaName)) {
                    sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
                }
            }
        }

        // Runs on the injected template; unlike execute and batchUpdate, no data-source alias is
        // looked up here.
        return jdbcTemplate.queryForObject(sql, requiredType);
    }

    /**
     * <p>Description: 执行sql </p>
     *
     * @param sql
     *
     *
     */
    protected SqlRowSet queryForRowSet(String sql) {

        OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", this.getDbType());
        // 判断是否启用了租户
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            // 不去经过租户切面取始终取实际的转换的租户名称
            String schemaName = null;
            try {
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
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
            } else {
                if (StringUtil.isNotBlank(schemaName)) {
                    sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
                }
            }
        }

        // Also uses the injected template directly, after the same tenant rewrite as
        // queryForObject.
        return jdbcTemplate.queryForRowSet(sql);
    }


    protected void batchUpdate(List<String> sqls) {
        // The list is copied to a new array, and the array overload rewrites that copy in place,
        // so the caller's list keeps the original statements.
        batchUpdate(sqls.toArray(new String[0]));
    }

    /**
     * <p>Description: 批量更新 </p>
     *
     * @param sqls
     *
     *
     */
    protected void batchUpdate(String[] sqls) {
        // Page size comes from business.table.batch.update.size and defaults to 1000 when the
        // property is absent.
        int size = AppUtil.getProperty("business.table.batch.update.size", Integer.class, 1000);
        // Only arrays strictly longer than the size are split; an array of exactly 1000 statements
        // with the default size goes out as one batch.
        if (sqls.length > size) {
            List<String[]> allSqlPageDatas = PageUtils.getAllPageDatas(size, sqls);
            for (String[] sqlPageData : allSqlPageDatas) {
                this.transferSchemaDdlSql(sqlPageData);
                // The alias is resolved again for each page, and each page is its own batchUpdate
                // call, so a failure partway through leaves earlier pages already sent.
                String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
                if (StringUtil.isBlank(dsAlias)) {
                    this.jdbcTemplate.batchUpdate(sqlPageData);
                } else {
                    JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
                    JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
                    jdbcTemplate.batchUpdate(sqlPageData);
                }
            }
        } else {
            // The caller's array is rewritten in place before it is sent, so after this call it
            // holds the tenant-adjusted statements.
            this.transferSchemaDdlSql(sqls);
            String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
            if (StringUtil.isBlank(dsAlias)) {
                this.jdbcTemplate.batchUpdate(sqls);
            } else {
                JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
                JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
                jdbcTemplate.batchUpdate(sqls);
            }
        }
    }


    /**
     * Overwrites each element of the given array with its tenant-adjusted form; with tenancy off
     * every element is written back unchanged.
     */
    private void transferSchemaDdlSql(String[] sqls) {
        OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", this.getDbType());

        int len = sqls.length;
        for (int i = 0; i < len; i++) {
            String sql = sqls[i];
            // 判断是否启用了租户
            if (TenantUtil.isTenantEnabled()) {
                // The tenant id, schema name and schema type are looked up again for every
                // statement in the array.
                String tenantId = TenantContext.getCurrentTenantId();
                // 不去经过租户切面取始终取实际的转换的租户名称
                String schemaName = null;
                try {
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
                if ("table".equalsIgnoreCase(schemaType)) {
                    sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
                } else {
                    if (StringUtil.isNotBlank(schemaName)) {
                        sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
                    }
                }
            }
            sqls[i] = sql;
        }
    }

}
