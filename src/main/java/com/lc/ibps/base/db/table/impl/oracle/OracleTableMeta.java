/*
 * Reads table, column and primary-key metadata from the current Oracle user's dictionary views and
 * builds Table and Column models from it. It also maps generic column types to Oracle DDL type
 * strings. Each query is built as text, with caller-supplied names quoted through escapeSql. All
 * but the paged table listing then pass that text, with the current tenant id, provider id and a
 * dbType of "oracle", to TenantSchemaDmlUtil, and jdbcTemplate runs the SQL it returns. A single
 * table is loaded as name and comment first, then its columns; the paged listing counts, limits,
 * then fills columns for the whole page in one batched query.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.support.SQLHelp;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.OracleColumnMap;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDmlUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * Oracle metadata source built on BaseTableMeta; jdbcTemplate and dialect are not declared here,
 * and dialect is looked up and stored on the first paged call to getTableModelByName when it is
 * still empty.
 */
public class OracleTableMeta extends BaseTableMeta {
    /**
     * 获取主键
     */
    private static final String sqlPk = "select  column_name  from user_constraints c,user_cons_columns col  where c.constraint_name=col.constraint_name and c.constraint_type='P' and upper(c.table_name)='%s'";
    /**
     * 获取表注解
     */
    private static final String sqlTableComment = "select  TABLE_NAME,DECODE(COMMENTS,null,TABLE_NAME,comments) comments  from user_tab_comments  where table_type='TABLE' AND upper(table_name) ='%s'";
    /**
     * 获取字段
     */
    private static final String SQL_GET_COLUMNS = "SELECT  "// 字段表
            + "\tA.TABLE_NAME TABLE_NAME,  "// 表名
            + "\tA.COLUMN_NAME NAME,  "// 字段名
            + "\tA.DATA_TYPE TYPENAME,  "// 字段类型
            + "\tA.DATA_LENGTH LENGTH,   "// 数据长度
            + "\tA.DATA_PRECISION PRECISION,  "// 精度
            + "\tA.DATA_SCALE SCALE,  " // 小数位数
            + "\tA.DATA_DEFAULT DEFAULTVALUE,  " // 默认值
            + "\tA.NULLABLE,   "
            + "\tDECODE(B.COMMENTS,NULL,A.COLUMN_NAME,B.COMMENTS) DESCRIPTION,  " // 字段描述
            + "\t(" + "  SELECT  COUNT(*)" + "   FROM     "
            + "\t    USER_CONSTRAINTS CONS,     "
            + "\t    USER_CONS_COLUMNS CONS_C      "
            + "\t   WHERE         CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     "
            + "\t   AND CONS.CONSTRAINT_TYPE='P'     "
            + "\t   AND CONS.TABLE_NAME=B.TABLE_NAME      "
            + "\t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   "
            + "\t ) AS IS_PK,  "// 判断是否是主键
            + "\t( SELECT COUNT(*)  FROM     "
            + "\t    USER_CONSTRAINTS CONS,     "
            + "\t   USER_CONS_COLUMNS CONS_C      "
            + "\t WHERE      "
            + "\t   CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     "
            + "\t   AND CONS.CONSTRAINT_TYPE='R'     "
            + "\t   AND CONS.TABLE_NAME=B.TABLE_NAME      "
            + "\t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   "
            + "\t ) AS IS_FK," // -- 判断是否是外键
            + "      (  SELECT COUNT(*)"
            + "       FROM "
            + "\t       USER_IND_COLUMNS, "
            + "\t       USER_INDEXES " + "      WHERE "
            + "\t      USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME     "
            + "\t  AND USER_IND_COLUMNS.TABLE_NAME=B.TABLE_NAME  "
            + "      AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME "
            + "     ) AS IS_IDX" // 是否属于索引
            + " FROM  USER_TAB_COLUMNS A," // 用户所有表字段信息表
            + "  \tUSER_COL_COMMENTS B"// 用户所有表字段注释表
            + "   WHERE   " // A，B 均别名
            + "\tA.COLUMN_NAME=B.COLUMN_NAME  " // 表1.字段名=表2.字段名
            + "\tAND A.TABLE_NAME = B.TABLE_NAME AND upper(A.TABLE_NAME)='%s' "// 表1.表名=表2.表名
            + " ORDER BY A.COLUMN_ID";

    /**
     * Selects the same columns as SQL_GET_COLUMNS, but with no table filter and no ORDER BY. The
     * batch caller appends an IN list of table names, so rows come back in whatever order the
     * database returns, and the caller groups them by TABLE_NAME.
     */
    private static final String SQL_GET_COLUMNS_BATCH = "SELECT  "// 字段表
            + "\tA.TABLE_NAME TABLE_NAME,  "// 表名
            + "\tA.COLUMN_NAME NAME,  "// 字段名
            + "\tA.DATA_TYPE TYPENAME,  "// 字段类型
            + "\tA.DATA_LENGTH LENGTH,   "// 数据长度
            + "\tA.DATA_PRECISION PRECISION,  "// 精度
            + "\tA.DATA_SCALE SCALE,  " // 小数位数
            + "\tA.DATA_DEFAULT DEFAULTVALUE,  " // 默认值
            + "\tA.NULLABLE,   "
            + "\tDECODE(B.COMMENTS,NULL,A.COLUMN_NAME,B.COMMENTS) DESCRIPTION,  " // 字段描述
            + "\t(" + "  SELECT  COUNT(*)" + "  FROM     "
            + "\t    USER_CONSTRAINTS CONS,     "
            + "\t   USER_CONS_COLUMNS CONS_C        "
            + " WHERE      "
            + "\t   CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     "
            + "\t   AND CONS.CONSTRAINT_TYPE='P'     "
            + "\t   AND CONS.TABLE_NAME=B.TABLE_NAME      "
            + "\t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   "
            + "\t ) AS IS_PK,  "// 判断是否是主键
            + "\t(" + "  SELECT  COUNT(*)" + " FROM     "
            + "\t    USER_CONSTRAINTS CONS,     "
            + "\t   USER_CONS_COLUMNS CONS_C      "
            + "\t  WHERE      "
            + "\t   CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     "
            + "\t   AND CONS.CONSTRAINT_TYPE='R'     "
            + "\t   AND CONS.TABLE_NAME=B.TABLE_NAME      "
            + "\t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   "
            + "\t ) AS IS_FK," // -- 判断是否是外键
            + "      (  SELECT COUNT(*)"
            + "       FROM "
            + "\t       USER_IND_COLUMNS, "
            + "\t       USER_INDEXES " + "      WHERE "
            + "\t      USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME     "
            + "\t  AND USER_IND_COLUMNS.TABLE_NAME=B.TABLE_NAME  "
            + "      AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME "
            + "     ) AS IS_IDX" // 是否属于索引
            + " FROM  "
            + "\tUSER_TAB_COLUMNS A,  " // 用户所有表字段信息表
            + "\tUSER_COL_COMMENTS B"// 用户所有表字段注释表
            + "   WHERE   " // A，B 均别名
            + "\tA.COLUMN_NAME=B.COLUMN_NAME  " // 表1.字段名=表2.字段名
            + "\tAND A.TABLE_NAME = B.TABLE_NAME ";// 表1.表名=表2.表名

    /**
     * Lists every table of the current user with its comment. DECODE swaps a null comment for the
     * table name. Callers add further conditions by appending " and ..." to this text, which works
     * because the query ends with its WHERE clause.
     */
    private static final String sqlAllTables = "select  TABLE_NAME,DECODE(COMMENTS,null,TABLE_NAME,comments) comments  from user_tab_comments  where table_type='TABLE'";

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so a value stays inside the '...' literal it is pasted into;
        // for example O'B becomes O''B. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public String getDbType() {
        // Used both as the dbType parameter passed to the tenant SQL rewrite and as the key for
        // DatabaseFactory.getDialect.
        return "oracle";
    }

    @Override
    public boolean isEmpty() {
        // Runs the full table listing only to see whether any row comes back; the mapped
        // name/comment maps are never read beyond that.
        String sql = sqlAllTables;

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        List<Map<String, String>> list = jdbcTemplate
                .query(sql, new RowMapper<Map<String, String>>() {
                    @Override
                    public Map<String, String> mapRow(ResultSet rs, int row) throws SQLException {
                        String tableName = rs.getString("table_name").toUpperCase();
                        String comments = rs.getString("comments");
                        if (StringUtil.isBlank(comments)) {
                            comments = tableName;
                        }

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("name", tableName);
                        map.put("comments", comments);
                        return map;
                    }
                });

        // True when the current user, after the tenant rewrite, owns no tables.
        return BeanUtils.isEmpty(list);
    }


    /**
     * Returns upper-case table name to comment for the given names. Each name is upper-cased,
     * escaped and wrapped as 'NAME', and the joined list is used as an IN filter; for ["a","b"]
     * the appended text is " and upper(table_name) in ('A','B')". Names with no matching table are
     * simply absent from the map.
     */
    public Map<String, String> getTablesByName(List<String> names) {
        //需处理传入的names
        StringBuffer sb = new StringBuffer();
        for (String name : names) {
            sb.append("'");
            sb.append(escapeSql(name.toUpperCase()));
            sb.append("',");
        }
        // Drops the comma left after the last quoted name.
        sb.deleteCharAt(sb.length() - 1);
        String sql = StringUtil.build(sqlAllTables, " and  upper(table_name) in (", sb.toString().toUpperCase(), ")");
        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        List<Map<String, String>> list = jdbcTemplate
                .query(sql, new RowMapper<Map<String, String>>() {
                    @Override
                    public Map<String, String> mapRow(ResultSet rs, int row) throws SQLException {
                        String tableName = rs.getString("TABLE_NAME").toUpperCase();
                        String comments = rs.getString("COMMENTS");
                        if (StringUtil.isBlank(comments)) {
                            comments = tableName;
                        }

                        Map<String, String> map = new HashMap<String, String>();
                        // Upper-case keys here must match the ones read back in the loop below.
                        map.put("NAME", tableName);
                        map.put("COMMENTS", comments);
                        return map;
                    }
                });

        // A LinkedHashMap keeps the map in the order the rows were returned.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> tmp = list.get(i);
            String name = tmp.get("NAME");
            String comments = tmp.get("COMMENTS");
            map.put(name, comments);
        }

        return map;
    }

    /**
     * Returns upper-case table name to comment. An empty name selects every table. Otherwise the
     * name is matched as a substring: "user" becomes " and upper(table_name) like '%USER%'", so it
     * matches tables such as T_USER_INFO as well as USER.
     */
    public Map<String, String> getTablesByName(String tableName) {

        /**
         * 默认获取全部
         */
        String sql = sqlAllTables;
        if (StringUtil.isNotEmpty(tableName)) {
            sql = StringUtil
                    .build(
                            sqlAllTables,
                            " and  upper(table_name) like '%",
                            escapeSql(tableName.toUpperCase()),
                            "%'");
        }

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        List<Map<String, String>> list = jdbcTemplate
                .query(sql, new RowMapper<Map<String, String>>() {
                    @Override
                    public Map<String, String> mapRow(ResultSet rs, int row) throws SQLException {
                        String tableName = rs.getString("table_name").toUpperCase();
                        String comments = rs.getString("comments");
                        if (StringUtil.isBlank(comments)) {
                            comments = tableName;
                        }

                        Map<String, String> map = new HashMap<String, String>();
                        // Lower-case keys here, unlike the list overload, match the reads in the
                        // loop below.
                        map.put("name", tableName);
                        map.put("comments", comments);
                        return map;
                    }
                });

        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> tmp = list.get(i);
            String name = tmp.get("name");
            String comments = tmp.get("comments");
            map.put(name, comments);
        }

        return map;
    }

    /**
     * 获取表
     * 包括字段
     */
    @Override
    public Table getTableByName(String tableName) {

        // 获取表结构
        tableName = tableName.toUpperCase();
        // The name is already upper case here, so the table model and the column query both use
        // the dictionary's upper-case form.
        Table model = getTable(tableName);

        // 获取该表的所有字段
        List<Column> columnList = getColumnsByTableName(tableName);
        // The list comes from SQL_GET_COLUMNS, which returns the columns in COLUMN_ID order, the
        // order they were defined in the table.
        model.setColumnList(columnList);

        return model;
    }

    /**
     * 获取主键列
     * 目前就是单主键
     */
    private String getPkColumn(String tableName) {
        // Builds the same primary-key query as getPkColumns, but reads it with queryForObject,
        // which in Spring expects exactly one row.
        tableName = tableName.toUpperCase();
        //获取主键的参数
        String sql = String.format(sqlPk, escapeSql(tableName));

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        Object rtn = jdbcTemplate
                .queryForObject(sql, new RowMapper<String>() {
                    @Override
                    public String mapRow(ResultSet rs, int row) throws SQLException {
                        return rs.getString("COLUMN_NAME").toUpperCase();
                    }
                });
        if (rtn == null) {
            return "";
        }
        // The single primary-key column name, upper-cased by the row mapper.
        return rtn.toString();
    }

    /**
     * 获取主键
     */
    private List<String> getPkColumns(String tableName) {
        // Returns every column in the table's primary key constraint, one entry per row, so a
        // two-column key gives a list of two names.
        tableName = tableName.toUpperCase();
        //获取主键的参数
        String sql = String.format(sqlPk, escapeSql(tableName));

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        return jdbcTemplate.query(sql, new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getString("column_name").toUpperCase();
            }
        });
    }

    /**
     * 获取表
     */
    private Table getTable(String tableName) {
        // Fills the %s in sqlTableComment with the escaped, upper-cased name. The model itself
        // keeps the name exactly as passed in.
        String sql = String.format(sqlTableComment, escapeSql(tableName.toUpperCase()));

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        Table tableModel = new DefaultTable();
        tableModel.setName(tableName);

        // The comment starts as the table name, so a table with no comment row, or a blank
        // comment, is described by its own name.
        String comment = tableName;
        try {
            // queryForMap expects one row; when the table is not found, Spring signals an empty
            // result through an exception instead of returning an empty map.
            Map<String, Object> tableMap = jdbcTemplate.queryForMap(sql);
            if (BeanUtils.isNotEmpty(tableMap)) {
                String tableComment = MapUtil.getString(tableMap, "comments");
                if (StringUtil.isNotBlank(tableComment)) {
                    comment = tableComment;
                }
            }
        } catch (DataAccessException e) {
            // 如果是空记录异常，则不处理，否则抛出异常
            if (!ExceptionUtil.isCausedBy(e, EmptyResultDataAccessException.class)) {
                // Only the empty-result case is swallowed, so a missing table still yields a
                // model. Any other database error reaches the caller.
                throw e;
            }
        }

        tableModel.setComment(comment);
        if (BeanUtils.isEmpty(tableModel)) {
            tableModel = new DefaultTable();
        }
        return tableModel;
    }

    @Override
    public List<Column> getColumnsByTableName(String tableName) {
        // Fills the single %s in SQL_GET_COLUMNS with the escaped, upper-cased table name.
        // OracleColumnMap turns each row into a Column.
        String sql = String.format(SQL_GET_COLUMNS,
                escapeSql(tableName.toUpperCase()));

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        return jdbcTemplate.query(sql, new OracleColumnMap());
    }

    /**
     * 获取table的列信息
     */
    private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {
        // Groups batched column rows by table name. The result is keyed by TABLE_NAME as the
        // dictionary returns it, so lookups should compare names without regard to case.
        String sql = SQL_GET_COLUMNS_BATCH;
        Map<String, List<Column>> map = new HashMap<String, List<Column>>();
        // An empty list returns an empty map before any SQL is built, which also keeps the comma
        // trimming below from running on an empty buffer.
        if (tableNames != null && tableNames.size() == 0) {
            return map;
        }
        StringBuffer buf = new StringBuffer();
        for (String str : tableNames) {
            buf.append("'").append(escapeSql(str.toUpperCase())).append("',");
        }
        buf.deleteCharAt(buf.length() - 1);
        // For ["t_a","t_b"] this appends " AND upper(A.TABLE_NAME) IN ('T_A','T_B') " to the batch
        // query.
        sql = StringUtil.build(sql, " AND upper(A.TABLE_NAME) IN (", buf.toString(), ") ");

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        List<Column> columnModels = jdbcTemplate.query(sql, new OracleColumnMap());
        // Columns are added in row order, so each table's list keeps the order in which the
        // database returned its rows.
        for (Column columnModel : columnModels) {
            String tableName = columnModel.getTableName();
            if (map.containsKey(tableName)) {
                map.get(tableName).add(columnModel);
            } else {
                List<Column> cols = new ArrayList<Column>();
                cols.add(columnModel);
                map.put(tableName, cols);
            }
        }
        return map;
    }

    /**
     * Lists tables whose upper-cased names contain tableName. When a page is given it also counts
     * them and limits the rows, then attaches columns to each returned table with one batched
     * query. A blank name lists all tables. With a page the result is a PageList carrying the
     * PageResult; without one it is the plain list.
     */
    public List<Table> getTableModelByName(String tableName, Page page) {
        // 查询操作
        String sql = sqlAllTables;
        if (StringUtil.isNotBlank(tableName)) {
            sql = StringUtil.build(sql,
                    " AND  upper(table_name) LIKE '%", escapeSql(tableName.toUpperCase()), "%'");
        }
        // 启用租户且不是门户用户、也不是租户数据源时，只查询平台表和以当前租户编码为前缀的表
        if (TenantUtil.isTenantEnabled() && !TenantContext.isPortalUser() && !TenantContext.isTenantDatasource()) {
            StringBuilder sqlBuilder = new StringBuilder(sql);
            Map<String, Object> tenant = (Map<String, Object>) TenantContext.getTenant();
            sqlBuilder.append(" AND ( upper(table_name) LIKE 'IBPS_%' OR upper(table_name) LIKE 'ACT_%' OR upper(table_name) LIKE 'DEMO_%'");
            // The tenant code is pasted into the SQL text directly, without escapeSql; a tenant
            // with code "t1" adds OR upper(table_name) LIKE 'T1_%'.
            sqlBuilder.append(" OR upper(table_name) LIKE '").append(tenant.get("code").toString().toUpperCase()).append("_%')");
            sql = sqlBuilder.toString();
            sqlBuilder.setLength(0);
        }

        RowMapper<Table> rowMapper = new RowMapper<Table>() {
            @Override
            public Table mapRow(ResultSet rs, int row) throws SQLException {
                Table tableModel = new DefaultTable();
                // Upper-casing here keeps table names in the same form as the batched column
                // query's IN list built from them.
                String tableName = rs.getString("TABLE_NAME").toUpperCase();
                String comments = rs.getString("COMMENTS");
                if (StringUtil.isBlank(comments)) {
                    comments = tableName;
                }
                tableModel.setName(tableName);
                tableModel.setComment(comments);
                return tableModel;
            }
        };

        // 分页操作
        PageResult pageResult = null;
        if (BeanUtils.isNotEmpty(page)) {
            // The dialect is looked up once and kept for later calls. A lookup failure is wrapped
            // in a BaseException.
            if (BeanUtils.isEmpty(dialect)) {
                try {
                    dialect = DatabaseFactory.getDialect(this.getDbType());
                } catch (Exception e) {
                    throw new BaseException(e);
                }
            }
            // The count runs on the filtered query before the limit is applied. Counting after the
            // rewrite would report at most one page of rows as the total.
            int count = SQLHelp.getCount(sql, dialect, jdbcTemplate);

            pageResult = new PageResult(page.getPageNo(),
                    page.getPageSize(), count);

            // With offset support the page's start index is used. Otherwise the limit is applied
            // from the first row, with page size as the row count.
            if (dialect.supportsLimitOffset()) {
                sql = dialect.getLimitString(sql, page.getStartIndex(),
                        page.getPageSize());
            } else {
                sql = dialect.getLimitString(sql, 0, page.getPageSize());
            }
        }

        // 获取交互的metaData信息
        List<Table> tableModels = jdbcTemplate.query(sql, rowMapper);
        List<String> tableNames = new ArrayList<String>();
        for (Table model : tableModels) {
            tableNames.add(model.getName());
        }

        // 一次性批量获取Column信息
        Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
        for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
            for (Table model : tableModels) {
                // Names are compared without regard to case because the map keys come straight
                // from the dictionary while model names were upper-cased. A table with no column
                // rows keeps whatever column list DefaultTable starts with.
                if (model.getName().equalsIgnoreCase(entry.getKey())) {
                    model.setColumnList(entry.getValue());
                }
            }
        }
        if (BeanUtils.isNotEmpty(pageResult)) {
            return new PageList<Table>(tableModels, pageResult);
        }
        return tableModels;
    }

    @Override
    public List<Table> getTableModelByName(String tableName) {
        // Same listing without paging, so every matching table is returned along with its columns.
        return getTableModelByName(tableName, null);
    }

    @Override
    public List<String> getPKColumns(String tableName) {
        // Unlike the private helpers, the name is not upper-cased in Java; UPPER on both sides of
        // the comparison makes the match case-insensitive. Joining on OWNER as well as constraint
        // name ties each key column to its own constraint owner.
        String sql = StringUtil.build("SELECT cols.column_name",
                " FROM USER_CONSTRAINTS CONS, USER_CONS_COLUMNS COLS",
                " WHERE UPPER(cols.table_name) = UPPER('", escapeSql(tableName), "')",
                " AND cons.constraint_type = 'P'",
                " AND cons.constraint_name = cols.constraint_name",
                " AND CONS.OWNER = COLS.OWNER");

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        return jdbcTemplate.query(sql, new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                // Reads by position: column 1 is cols.column_name from the select list.
                return rs.getString(1);
            }
        });
    }

    /**
     * Maps each upper-case table name to its primary-key column names. Tables without a primary
     * key, or not found, are absent from the map; a composite key gives several names under one
     * table.
     */
    @Override
    public Map<String, List<String>> getPKColumns(List<String> tableNames) {
        //需处理传入的names
        StringBuffer sb = new StringBuffer();
        for (String name : tableNames) {
            sb.append("'");
            sb.append(escapeSql(name));
            sb.append("',");
        }
        sb.deleteCharAt(sb.length() - 1);
        // The whole quoted IN list is upper-cased after escaping, matching the UPPER applied to
        // cols.table_name.
        String sql = StringUtil.build("SELECT cols.table_name,cols.column_name",
                " FROM USER_CONSTRAINTS CONS, USER_CONS_COLUMNS COLS",
                " WHERE UPPER(cols.table_name) in (", sb.toString().toUpperCase(), ")",
                " AND cons.constraint_type = 'P'",
                " AND cons.constraint_name = cols.constraint_name",
                " AND CONS.OWNER = COLS.OWNER");

        Map<String, List<String>> columnsMap = new HashMap<String, List<String>>();

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

        List<Map<String, String>> maps = jdbcTemplate.query(sql, new RowMapper<Map<String, String>>() {
            @Override
            public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
                // Positions 1 and 2 are table_name and column_name in the select list; both are
                // upper-cased so grouping keys and values share one form.
                String table = rs.getString(1).toUpperCase();
                String column = rs.getString(2).toUpperCase();
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", table);
                map.put("column", column);
                return map;
            }
        });
        // Rows for the same table are gathered into one list, in the order the rows came back.
        for (Map<String, String> map : maps) {
            if (columnsMap.containsKey(map.get("name"))) {
                columnsMap.get(map.get("name")).add(map.get("column"));
            } else {
                List<String> cols = new ArrayList<String>();
                cols.add(map.get("column"));
                columnsMap.put(map.get("name"), cols);
            }
        }
        return columnsMap;
    }

    @Override
    public boolean isTableExist(String tableName) {
        StringBuffer sql = new StringBuffer();
        // Matches the escaped, upper-cased name exactly against user_tables, so only tables the
        // current user owns count, and views do not.
        sql.append("select COUNT(1) from user_tables t where upper(t.TABLE_NAME)='").append(escapeSql(tableName.toUpperCase())).append("'");

        String sqlStr = sql.toString();

        // 加作为租户数据库表的查询sql
        OperatorParamter[] paramters = {new OperatorParamter("dbType", this.getDbType())};
        sqlStr = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sqlStr, paramters);

        // COUNT always returns one row, so queryForObject gets exactly one Integer, and any count
        // above zero means the table exists.
        return jdbcTemplate.queryForObject(sqlStr, Integer.class) > 0;
    }

    @Override
    public String getColumnType(Column column) {
        // Delegates with the column's type keyword and its character, integer and decimal lengths.
        return getColumnType(column.getColumnType(), column.getCharLen(),
                column.getIntLen(), column.getDecimalLen());
    }

    /**
     * Maps a lower-case generic type keyword to an Oracle DDL type. The comparisons are
     * case-sensitive, so "VARCHAR" or an unknown keyword falls through to VARCHAR2(200).
     */
    protected String getColumnType(String columnType, int charLen,
                                   int intLen, int decimalLen) {

        if ("varchar".equals(columnType)) {
            // charLen 50 gives VARCHAR2(50).
            return StringUtil.build("VARCHAR2(", charLen, ')');
        } else if ("number".equals(columnType)) {
            // Oracle precision is the total digit count, so intLen 10 and decimalLen 2 give
            // NUMBER(12,2).
            return StringUtil.build("NUMBER(", (intLen + decimalLen), ",",
                    decimalLen, ")");
        } else if ("date".equals(columnType)) {
            return "DATE";
        } else if ("int".equals(columnType)) {
            // Integers take only the integer length; intLen 9 gives NUMBER(9), with no decimal
            // places.
            return StringUtil.build("NUMBER(", (intLen), ")");
        } else if ("clob".equals(columnType)) {
            return "CLOB";
        } else {
            return "VARCHAR2(200)";
        }
    }
}
