/*
 * Reads view structure and runs list queries against the database, rewriting SQL for the current
 * tenant when tenancy is enabled. Each method first builds its SQL, then passes it through the
 * same tenant step: look up the tenant's schema name and schema type, then either add tenant
 * conditions ("table" type) or prefix the schema name. Only execute may switch to a per-tenant
 * data source alias; the other methods use the inherited jdbcTemplate. Subclasses supply the
 * database-specific type mapping through getType and setType, which getViewTableModel uses to fill
 * each column.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDmlUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 视图操作基础类
 */
@SuppressWarnings("unchecked")
public abstract class BaseViewOperator extends BaseDbType implements IViewOperator {

    /**
     * Maps a type name to a database-specific type string; implemented by each concrete database
     * subclass.
     */
    public abstract  String getType(String type);
    /**
     * Fills the column's type fields from a database type name and its sizes; getViewTableModel
     * always passes 0 as length and the metadata precision and scale.
     */
    public abstract  void setType(String type, int length, int precision, int scale, Column column);


    @Override
    protected void execute(String sql) {
        // The dbType parameter is handed to the tenant SQL rewriters so they can produce syntax
        // for the current database.
        OperatorParamter[] paramters =new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType" ,getDbType());
        if(TenantUtil.isTenantEnabled()){
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                // The ignore flag is set only around the schema-name lookup, and the finally block
                // clears it even when the lookup throws, so later queries on this thread are not
                // left unfiltered.
                TenantContext.ignoreOne(true);
                schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } catch (Exception e) {
                throw e;
            } finally {
                TenantContext.clearIgnoreOne();
            }
            // A "table" schema type, matched case-insensitively, wins over a schema name; if
            // neither applies, or tenancy is off, the SQL runs unchanged.
            String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
            }else if(StringUtil.isNotBlank(schemaName)){
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName,sql, paramters);
            }
        }

        // The alias is looked up for the current tenant whether or not tenancy is enabled; a blank
        // alias means the default jdbcTemplate field is used.
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        if (StringUtil.isBlank(dsAlias)) {
            jdbcTemplate.execute(sql);
        } else {
            JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
            // This local variable shadows the field, so only this branch runs on the data source
            // registered under the alias.
            JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
            jdbcTemplate.execute(sql);
        }
    }

    /******************************************************视图相关操作****************************************************************************/

    @Override
    public Table getModelByViewName(String viewName) throws Exception {
        // Returns a table model whose columns come from the view's result-set metadata rather than
        // from catalog tables.
        return getViewTableModel(viewName);
    }

    /**
     * 查询视图SQL模板
     */
    protected String viewSqlTpl = "select * from %s where 1<>1";

    /**
     * 通过视图名获取视图的model
     */
    protected Table getViewTableModel(String viewName)throws Exception{
        // The name is validated before being placed into the SQL text by String.format, because it
        // cannot be passed as a bind parameter.
        checkViewName(viewName);
        // The connection comes straight from the field's data source and is closed by this method
        // in the finally block, not by Spring.
        Connection conn = jdbcTemplate.getDataSource().getConnection() ;
        Statement stmt = null ;
        ResultSet rs = null ;
        Table table = new DefaultTable();
        table.setName(viewName);
        // The view name doubles as the table comment because no comment is read from the database.
        table.setComment(viewName);

        try {
            stmt = conn.createStatement();
            String sql = String.format(viewSqlTpl,viewName);
            OperatorParamter[] paramters =new OperatorParamter[1];
            paramters[0] = new OperatorParamter("dbType" ,getDbType());
            if(TenantUtil.isTenantEnabled()){
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                } catch (Exception e) {
                    throw e;
                } finally {
                    TenantContext.clearIgnoreOne();
                }
                String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    sql = TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
                } else if (StringUtil.isNotBlank(schemaName)) {
                    sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
                }
            }
            // The query text is tenant-rewritten in the same way as in execute, so the view is
            // resolved in the tenant's schema.
            rs = stmt.executeQuery(sql);
            ResultSetMetaData  metadata = rs.getMetaData();
            int count = metadata.getColumnCount() ;

            // JDBC metadata columns are numbered from 1, so the loop runs from 1 to count
            // inclusive.
            for (int i = 1; i <= count ; i++) {
                Column column = new DefaultColumn();
                String columnName = metadata.getColumnName(i);
                // The type name is lowercased before setType, so subclass mappings compare against
                // lowercase names only.
                String typeName = metadata.getColumnTypeName(i).toLowerCase();
                int precision = metadata.getPrecision(i) ; // 字段长度
                int scale = metadata.getScale(i) ; // 小数位数
                // Setting the type before the name lets setType fill type data without the name
                // being overwritten; the length argument is fixed at 0 because only precision and
                // scale are read.
                setType(typeName, 0, precision, scale, column);

                column.setName(columnName);
                // The column name is reused as its comment, as with the table.
                column.setComment(columnName);
                table.addColumn(column);
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            // Resources close in reverse order of opening; a failure while closing is only
            // printed, so the built table is still returned.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return table;
    }

    /**
     * 校验视图名仅由标识符字符组成（字母、数字、下划线、$、以及模式分隔符.）
     */
    private static void checkViewName(String viewName) {
        if (StringUtil.isBlank(viewName)) {
            throw new IllegalArgumentException("Invalid view name: " + viewName);
        }
        for (int i = 0; i < viewName.length(); i++) {
            char c = viewName.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '.') {
                throw new IllegalArgumentException("Invalid view name: " + viewName);
            }
        }
    }



    /*******************************************************通用方法****************************************************************************/

    protected <T> List<T> getForList(String sql, Page page, Class<T> elementType, String dbType) throws Exception {
        OperatorParamter[] paramters =new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType" ,getDbType());
        if (page != null) {
            int pageSize = page.getPageSize();
            // The start index is used as the row offset handed to the dialect, and the page size
            // as the row limit.
            int offset = page.getStartIndex();

            // The dialect is chosen from the dbType argument, while the tenant rewrite uses
            // getDbType(), so the two can differ if a caller passes another type.
            Dialect dialect = DatabaseFactory.getDialect(dbType);
            // Limit and count SQL are both built from the original query before any tenant
            // rewrite, and each result is then rewritten on its own.
            String pageSql = dialect.getLimitString(sql, offset, pageSize);
            if(TenantUtil.isTenantEnabled()){
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                } catch (Exception e) {
                    throw e;
                } finally {
                    TenantContext.clearIgnoreOne();
                }
                String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    pageSql = TenantSchemaDmlUtil.createTenantSql(tenantId, pageSql, paramters);
                }else if(StringUtil.isNotBlank(schemaName)){
                    pageSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName,pageSql, paramters);
                }
            }

            // The count query wraps the same untransformed SQL, so the total covers all matching
            // rows, not only the current page.
            String totalSql = dialect.getCountString(sql);
            // The tenant lookup is repeated here, so the schema name and type are fetched a second
            // time for the count query.
            if(TenantUtil.isTenantEnabled()){
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                } catch (Exception e) {
                    throw e;
                } finally {
                    TenantContext.clearIgnoreOne();
                }
                String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    totalSql = TenantSchemaDmlUtil.createTenantSql(tenantId, totalSql, paramters);
                }else if(StringUtil.isNotBlank(schemaName)){
                    totalSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName,totalSql, paramters);
                }
            }


            // Spring's queryForList with an element class expects each row to have exactly one
            // column, converted to elementType.
            List<T> list = jdbcTemplate.queryForList(pageSql, elementType);
            // For example, page 3 of size 10 with 57 matching rows gives a PageResult of (3, 10,
            // 57).
            int total = jdbcTemplate.queryForObject(totalSql, Integer.class);
            // The page number is echoed back from the request, while the page size is the value
            // used for the limit.
            return new PageList<T>(list, new PageResult(page.getPageNo(), pageSize, total));
        } else {
            // Without a page, the whole result is returned as a plain list after the same tenant
            // rewrite.
            if(TenantUtil.isTenantEnabled()){
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                } catch (Exception e) {
                    throw e;
                } finally {
                    TenantContext.clearIgnoreOne();
                }
                String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    sql = TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
                }else if(StringUtil.isNotBlank(schemaName)){
                    sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName,sql, paramters);
                }
            }
            return jdbcTemplate.queryForList(sql, elementType);
        }
    }


    /**
     * Same flow as the element-type overload, but each row is built by the supplied RowMapper, so
     * multi-column rows are allowed.
     */
    protected <T> List<T> getForList(String sql, Page page, RowMapper<T> rowMapper, String dbType) throws Exception {
        OperatorParamter[] paramters =new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType" ,getDbType());
        if (page != null) {

            int pageSize = page.getPageSize();
            int offset = page.getStartIndex();
            Dialect dialect = DatabaseFactory.getDialect(dbType);
            // As in the other overload, limit and count SQL come from the original query, and each
            // is tenant-rewritten separately before execution.
            String pageSql = dialect.getLimitString(sql, offset, pageSize);
            if(TenantUtil.isTenantEnabled()){
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                } catch (Exception e) {
                    throw e;
                } finally {
                    TenantContext.clearIgnoreOne();
                }
                String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    pageSql = TenantSchemaDmlUtil.createTenantSql(tenantId, pageSql, paramters);
                }else if(StringUtil.isNotBlank(schemaName)){
                    pageSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName,pageSql, paramters);
                }
            }

            String totalSql = dialect.getCountString(sql);

            if(TenantUtil.isTenantEnabled()){
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                } catch (Exception e) {
                    throw e;
                } finally {
                    TenantContext.clearIgnoreOne();
                }
                String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    totalSql = TenantSchemaDmlUtil.createTenantSql(tenantId, totalSql, paramters);
                }else if(StringUtil.isNotBlank(schemaName)){
                    totalSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName,totalSql, paramters);
                }
            }


            // The page query and the count run as two separate statements, so the total may differ
            // from the rows returned if data changes between them.
            List<T> list = jdbcTemplate.query(pageSql, rowMapper);
            int total = jdbcTemplate.queryForObject(totalSql, Integer.class);
            // The returned list also carries the paging totals, so callers may read the page data
            // from it.
            return new PageList<T>(list, new PageResult(page.getPageNo(), pageSize, total));
        } else {
            if(TenantUtil.isTenantEnabled()){
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                } catch (Exception e) {
                    throw e;
                } finally {
                    TenantContext.clearIgnoreOne();
                }
                String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    sql = TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
                }else if(StringUtil.isNotBlank(schemaName)){
                    sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName,sql, paramters);
                }
            }
            // With no page, every matching row is mapped and returned in one list.
            return jdbcTemplate.query(sql, rowMapper);
        }

    }

    /**
     * Same paging flow as the RowMapper overload, but the SQL runs exactly as given, with no
     * tenant schema lookup or rewrite and no ignore flag set.
     */
    protected <T> List<T> getForListWithoutTenant(String sql, Page page, RowMapper<T> rowMapper, String dbType) throws Exception {
        if (page != null) {

            int pageSize = page.getPageSize();
            int offset = page.getStartIndex();
            Dialect dialect = DatabaseFactory.getDialect(dbType);
            String pageSql = dialect.getLimitString(sql, offset, pageSize);
            // The count is built from the same base SQL as the page query, so the total counts all
            // matching rows regardless of offset and size.
            String totalSql = dialect.getCountString(sql);
            List<T> list = jdbcTemplate.query(pageSql, rowMapper);
            int total = jdbcTemplate.queryForObject(totalSql, Integer.class);
            return new PageList<T>(list, new PageResult(page.getPageNo(), pageSize, total));
        } else {
            return jdbcTemplate.query(sql, rowMapper);
        }

    }

}
