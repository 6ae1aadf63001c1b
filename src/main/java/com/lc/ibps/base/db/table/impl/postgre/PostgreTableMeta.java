/*
 * Reads PostgreSQL catalog data (pg_class, pg_namespace, pg_description, pg_constraint,
 * information_schema.columns) to describe tables, their comments, columns and primary keys, and
 * maps Column models to PostgreSQL DDL types. Every query is assembled by String.format or
 * concatenation, with table names lowercased and their single quotes doubled by escapeLiteral
 * before they are embedded. The schema for each query comes from getSchemaName, where a non-blank
 * tenant schema takes precedence over the data source alias's schema. getTableByName pairs
 * getTable, which supplies the name and comment, with the single-table column query.
 * getTableModelByName lists tables, optionally pages them through the dialect, and then fills in
 * all their columns with one batch query.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.mybatis.support.SQLHelp;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.PostgreSQLColumnMap;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class PostgreTableMeta extends BaseTableMeta  {

	private static Logger logger = LoggerFactory.getLogger(PostgreTableMeta.class);
	/**
	 * 查询表中主键
	 */
	private static final String pkSql = "SELECT \t" + "pg_attribute.attname AS column_name," + "\tpg_type.typname AS typename,"
			+ "\tpg_constraint.conname AS pk_name  " + "FROM \t" + "pg_constraint  "
			+ "INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid  "
			+ "INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid  "
			+ "AND pg_attribute.attnum = ANY ( pg_constraint.conkey ) "
			+ "INNER JOIN pg_type ON pg_type.oid = pg_attribute.atttypid  " + "WHERE \t" + "pg_class.relname = '%s'  "
			+ "AND pg_constraint.contype = 'p'";

	/**
	 * The table of the given schema (the ? parameter), so queryForMap sees at most one row. The
	 * comment is looked up by the table's object id.
	 */
	private static final String sqlTableComment =
			"select " +
			"tt.tabname table_name, " +
			"cast(obj_description(tt.oid,'pg_class') as varchar) as comments " +
			"from " +
			"( " +
			"select relname as tabname, MIN(oid) oid from pg_class c " +
			"where relkind = 'r' and relname = '%s' " +
			"and relnamespace = (select oid from pg_namespace where nspname = ?) " +
			"GROUP BY relname " +
			") tt";

	/**
	 * Takes two %s values in order: the schema, then the already escaped table name, which is
	 * compared through lower() on both sides. The is_pk, is_fk and is_idx subqueries count, for
	 * each column, the primary-key constraints, foreign-key constraints and index entries that
	 * contain it, so a nonzero value means yes. Sorting by to_number(dtd_identifier) makes the
	 * order numeric rather than textual, so '10' comes after '9'.
	 */
	private static final String SQL_GET_COLUMNS = "SELECT tt.* from "
			+ "(SELECT DISTINCT TABLE_NAME table_name,COLUMN_NAME column_name,"
			+ "udt_name data_type,character_maximum_length length,numeric_precision precisions,"
			+ "numeric_scale scale,d.comment column_comment,is_nullable,dtd_identifier,("
			+ "select count(*)  from pg_constraint  "
			+ "inner join pg_class on pg_constraint.conrelid = pg_class.oid  "
			+ "inner join pg_attribute  on pg_attribute.attrelid = pg_class.oid "
			+ "and  pg_attribute.attnum = ANY (pg_constraint.conkey)  where pg_class.relname = table_name  "
			+ "and pg_constraint.contype='p'  and COLUMN_NAME = pg_attribute.attname) is_pk,"
			+ "(select count(*) from  pg_constraint inner join pg_class  on pg_constraint.conrelid = pg_class.oid "
			+ " inner join pg_attribute on pg_attribute.attrelid = pg_class.oid  and "
			+ " pg_attribute.attnum = ANY (pg_constraint.conkey)  where pg_class.relname = table_name  and pg_constraint.contype='f'"
			+ "  and COLUMN_NAME = pg_attribute.attname) is_fk, " + "( select count(*) from  pg_statio_all_indexes "
			+ "inner join pg_class  on pg_statio_all_indexes.relid = pg_class.oid   inner join pg_attribute on "
			+ "pg_attribute.attrelid = pg_statio_all_indexes.indexrelid  where pg_class.relname = table_name  and COLUMN_NAME = pg_attribute.attname) is_idx"
			+ " from information_schema.columns LEFT JOIN (SELECT c.relname, col_description(a.attrelid,a.attnum) as comment,a.attname as name"
			+ " FROM pg_class as c,pg_attribute as a where a.attrelid = c.oid and a.attnum>0) d"
			+ " ON d.relname = TABLE_NAME and d.name = COLUMN_NAME where  table_schema='%s' "
			+ " and  lower(table_name)=lower('%s')) tt" + " order by to_number(tt.dtd_identifier,'999')";

	/**
	 * Returns the same result columns as SQL_GET_COLUMNS, but the pk, fk and idx counts come from
	 * three grouped LEFT JOINs that are computed once instead of once per row. A column with no
	 * such constraint or index therefore gets NULL here rather than 0. The second %s is an extra
	 * filter that must start with AND, as built in getColumnsByTableName(List).
	 */
	private static final String SQL_GET_COLUMNS_BATCH = "SELECT tt.* from "
			+ "(SELECT DISTINCT TABLE_NAME table_name,COLUMN_NAME column_name,"
			+ "udt_name data_type,character_maximum_length length,numeric_precision precisions,"
			+ "numeric_scale scale,d.comment column_comment,is_nullable,dtd_identifier, is_pk, is_fk,  is_idx"
			+ " from information_schema.columns LEFT JOIN (SELECT c.relname, col_description(a.attrelid,a.attnum) as comment,a.attname as name"
			+ " FROM pg_class as c,pg_attribute as a where a.attrelid = c.oid and a.attnum>0) d"
			+ " ON d.relname = TABLE_NAME and d.name = COLUMN_NAME"
			
			+ " LEFT JOIN (" +
			"       SELECT" +
			"           pg_class.relname relname," +
			"           pg_attribute.attname attname," +
			"           COUNT ( * ) is_pk" +
			"        FROM" +
			"           pg_constraint" +
			"           INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid" +
			"           INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid" +
			"            AND pg_attribute.attnum = ANY ( pg_constraint.conkey )" +
			"        WHERE" +
			"           pg_constraint.contype = 'p'" +
			"        GROUP BY" +
			"           pg_class.relname," +
			"           pg_attribute.attname" +
			"        ) pk ON pk.relname = TABLE_NAME" +
			"        AND COLUMN_NAME = pk.attname" +
			
			"       LEFT JOIN (" +
			"       SELECT" +
			"           pg_class.relname relname," +
			"           pg_attribute.attname attname," +
			"           COUNT ( * ) is_fk" +
			"        FROM" +
			"           pg_constraint" +
			"           INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid" +
			"           INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid" +
			"            AND pg_attribute.attnum = ANY ( pg_constraint.conkey )" +
			"        WHERE" +
			"           pg_constraint.contype = 'f'" +
			"        GROUP BY" +
			"           pg_class.relname," +
			"           pg_attribute.attname" +
			"        ) fk ON fk.relname = TABLE_NAME" +
			"        AND COLUMN_NAME = fk.attname" +
			
			"       LEFT JOIN (" +
			"       SELECT" +
			"           pg_class.relname relname," +
			"           pg_attribute.attname attname," +
			"           COUNT ( * ) is_idx" +
			"        FROM" +
			"           pg_statio_all_indexes" +
			"           INNER JOIN pg_class ON pg_statio_all_indexes.relid = pg_class.oid" +
			"           INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_statio_all_indexes.indexrelid" +
			"        GROUP BY" +
			"           pg_class.relname," +
			"           pg_attribute.attname" +
			"        ) idx ON idx.relname = TABLE_NAME" +
			"        AND COLUMN_NAME = idx.attname" +
			
			" where  table_schema='%s' " + " %s) tt" + " order by to_number(tt.dtd_identifier,'999')";

	@Override
	public String getDbType() {
		// This key is passed to DatabaseFactory.getDialect when getTableModelByName needs a paging
		// dialect.
		return "postgres";
	}
	
	@Override
	public boolean isEmpty() {
		// An empty filter lists every ordinary table in the current schema. The mapped rows are
		// only checked for emptiness, so the result is true only when the schema has no tables.
		String tablesByNameSql = getAllTableSql(getSchemaName(getCurrentAlias()), "");
		List<Map<String,String>> list = jdbcTemplate.query(tablesByNameSql, new RowMapper<Map<String,String>>() {
			@Override
			public Map<String,String> mapRow(ResultSet rs, int rowNum) throws SQLException {
				String name = rs.getString("table_name");
				String comments = rs.getString("comments");
				// A table without a description falls back to its own name, so callers always get
				// a non-blank label.
				if(StringUtil.isBlank(comments)){
					comments = name;
				}
				Map<String,String> map = new HashMap<String,String>();
				map.put("name", name);
				map.put("comments", comments);
				return map;
			}
		});
		return BeanUtils.isEmpty(list);
	}

	/**
	 * 根据表名获取表列表
	 */
	public Map<String, String> getTablesByName(String tableName) {
		String tablesByNameSql = null;
		if(StringUtil.isNotBlank(tableName)){
			// Performs a case-insensitive substring match, with single quotes doubled for the
			// literal. For example, o'x becomes LIKE '%o''x%'.
			tablesByNameSql = getAllTableSql(getSchemaName(getCurrentAlias()), StringUtil.build(" AND LOWER(relname) LIKE '%", tableName.toLowerCase().replace("'", "''") ,"%'"));
		}else{
			tablesByNameSql = getAllTableSql(getSchemaName(getCurrentAlias()), "");
		}
		List<Map<String,String>> list = jdbcTemplate.query(tablesByNameSql, new RowMapper<Map<String,String>>() {
			@Override
			public Map<String,String> mapRow(ResultSet rs, int rowNum) throws SQLException {
				String name = rs.getString("table_name");
				String comments = rs.getString("comments");
				if(StringUtil.isBlank(comments)){
					comments = name;
				}
				Map<String,String> map = new HashMap<String,String>();
				map.put("name", name);
				map.put("comments", comments);
				return map;
			}
		});
		// LinkedHashMap keeps the order the rows arrived in. A repeated name overwrites the
		// earlier comment.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for(int i=0;i<list.size();i++){
			Map<String,String> tmp = list.get(i);
			String name = tmp.get("name");
			String comments = tmp.get("comments");
			map.put(name, comments);
		}
		return map;
	}

	/**
	 * names must contain at least one entry. With none, sb stays empty and the deleteCharAt call
	 * below throws.
	 */
	public Map<String, String> getTablesByName(List<String> names) {
		StringBuffer sb = new StringBuffer();
		for(String name : names){
			sb.append("'");
			sb.append(escapeLiteral(name));
			sb.append("',");
		}
		// Removes the trailing comma. For example, 'a','b', becomes 'a','b'.
		sb.deleteCharAt(sb.length()-1);
		// The whole quoted list is lowercased and compared with LOWER(relname), so matching
		// ignores case.
		String tablesByNameSql = getAllTableSql(getSchemaName(getCurrentAlias()), StringUtil.build(" AND  LOWER(relname) IN (", sb.toString().toLowerCase() ,")"));
		List<Map<String,String>> list = jdbcTemplate.query(tablesByNameSql, new RowMapper<Map<String,String>>() {
			@Override
			public Map<String,String> mapRow(ResultSet rs, int rowNum) throws SQLException {
				// JDBC matches column labels without regard to case, so these uppercase labels
				// read table_name and comments. The NAME and COMMENTS keys only have to agree with
				// the loop below.
				String name = rs.getString("TABLE_NAME");
				String comments = rs.getString("COMMENTS");
				if(StringUtil.isBlank(comments)){
					comments = name;
				}
				Map<String,String> map = new HashMap<String,String>();
				map.put("NAME", name);
				map.put("COMMENTS", comments);
				return map;
			}
		});
		Map<String, String> map = new LinkedHashMap<String, String>();
		for(int i=0;i<list.size();i++){
			Map<String,String> tmp = list.get(i);
			String name = tmp.get("NAME");
			String comments = tmp.get("COMMENTS");
			map.put(name, comments);
		}
		return map;
	}

	@Override
	public Table getTableByName(String tableName) {
		return getTableByName(null,tableName);
	}

	@Override
	public Table getTableByName(String alias, String tableName) {
		// Lowercasing matches how PostgreSQL stores unquoted identifiers in its catalogs. getTable
		// never returns null, so the column list can always be set on the model.
		tableName = tableName.toLowerCase();
		Table model = getTable(alias, tableName);
		List<Column> columnList = getColumnsByTableName(alias, tableName);
		model.setColumnList(columnList);
		return model;

	}

	/**
	 * 获取主键pk
	 * 
	 * @param tableName 表名称
	 * @return
	 */
	private String getPkColumn(String tableName) {
		tableName = tableName.toLowerCase();
		String sql = String.format(pkSql, escapeLiteral(tableName));
		if (logger.isDebugEnabled()) {
			logger.debug("fetch pk sql ==> {}", sql);
		}
		Object rtn=jdbcTemplate.queryForObject(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int row) throws SQLException {
				return rs.getString("COLUMN_NAME");
			}
		});
		if(rtn==null)return "";
		return rtn.toString();
	}

	
	/**
	 * Returns one entry per primary-key column, which is several for a composite key. The list is
	 * empty when the table has no primary key.
	 */
	private List<String> getPkColumns(String tableName) {
		tableName = tableName.toLowerCase();
		String sql = String.format(pkSql, escapeLiteral(tableName));
		if (logger.isDebugEnabled()) {
			logger.debug("fetch pk sql ==> {}", sql);
		}
		return jdbcTemplate.query(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("column_name");
			}
		});
	}
	/**
	 * 获取表信息
	 */
	private Table getTable(String alias, String tblName) {
		// The comment starts as the table name and is replaced only by a non-blank catalog
		// description.
		String tableName = tblName.toLowerCase();
		String tableSql =String.format(sqlTableComment, escapeLiteral(tableName));
		Table tableModel = new DefaultTable();
		tableModel.setName(tableName);
		String comment = tableName;
		try{
			// The schema is bound as the ? parameter, while the name is formatted into the SQL
			// text.
			Map<String,Object> tableMap = jdbcTemplate.queryForMap(tableSql, getSchemaName(alias));
			if (BeanUtils.isNotEmpty(tableMap)) {
				String tableComment = MapUtil.getString(tableMap, "comments");
				if(StringUtil.isNotBlank(tableComment)){
					comment = tableComment;
				}
			}
		}catch(DataAccessException e){
			// queryForMap raises EmptyResultDataAccessException when no row matches. That case is
			// swallowed so that a missing table still yields a model named after itself, and every
			// other data access error propagates.
			if(!ExceptionUtil.isCausedBy(e, EmptyResultDataAccessException.class)){
				throw e;
			}
		}
		
		tableModel.setComment(comment);
		if (BeanUtils.isEmpty(tableModel)) {
			tableModel = new DefaultTable();
		}
		return tableModel;
	}

	/**
	 * 获取字段列表
	 * 
	 * @param tableName 表名称
	 * @return
	 */
	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		return getColumnsByTableName(null,tableName);
	}



	@Override
	public List<Column> getColumnsByTableName(String alias,String tableName) {
		tableName = tableName.toLowerCase();
		
		String schema = getSchemaName(alias);
		
		// Builds the query with the schema first and the escaped table name second, matching the
		// order of the placeholders in SQL_GET_COLUMNS.
		String sql = String.format(SQL_GET_COLUMNS,schema,escapeLiteral(tableName));
		if (logger.isDebugEnabled()) {
			logger.debug("fetch column==>{}", sql);
		}
		// PostgreSQLColumnMap turns each result row into a Column, in the ordinal order fixed by
		// the query.
		return jdbcTemplate.query(sql, new PostgreSQLColumnMap());
	}


	/**
	 * Returns a map from each table name, as information_schema reports it, to that table's
	 * columns. An empty list returns an empty map without running a query, and a table with no
	 * rows gets no key.
	 */
	private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {
		String sql = SQL_GET_COLUMNS_BATCH;
		Map<String, List<Column>> map = new HashMap<String, List<Column>>();
		if (tableNames != null && tableNames.size() == 0) {
			return map;
		} else if (tableNames.size() > 0) {
			StringBuilder sqlBuilder = new StringBuilder();
			for (String s : tableNames) {
				sqlBuilder.append("'").append(escapeLiteral(s)).append("',");
			}
			sqlBuilder.setLength(sqlBuilder.length() - 1);
			// Matches names exactly rather than through lower(). The names passed in by
			// getTableModelByName come straight from pg_class, so they already match.
			String tableSql = StringUtil.build(" AND TABLE_NAME IN (", sqlBuilder.toString(), ") ");
			String alias = this.getCurrentAlias();
			// When no alias is current, the data source held by DbContextHolder for this thread
			// decides the schema.
			if(StringUtil.isBlank(alias)){
				alias=DbContextHolder.getDataSource();
			}
			String schema = getSchemaName(alias);
			sql = String.format(sql,schema, tableSql);
		}

		List<Column> columnModels = jdbcTemplate.query(sql, new PostgreSQLColumnMap());
		// Groups rows by table while keeping the query's ordinal order within each list.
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

	public List<Table> getTableModelByName(String tableName, Page page) {
		String sql = null;
		if (StringUtil.isNotBlank(tableName)) {
			sql = getAllTableSql(getSchemaName(getCurrentAlias()), StringUtil.build(" AND  LOWER(relname) LIKE '%", tableName.toLowerCase().replace("'", "''"), "%'"));
		} else {
			sql = getAllTableSql(getSchemaName(getCurrentAlias()), "");
		}
		// Applies only when tenancy is on and the caller is neither a portal user nor already on a
		// tenant data source. It limits listing to relation names that start with the platform
		// prefixes, the configured business table prefix, or the current tenant's code.
		if (TenantUtil.isTenantEnabled() && !TenantContext.isPortalUser() && !TenantContext.isTenantDatasource()) {
			StringBuilder sqlBuilder = new StringBuilder(sql);
			@SuppressWarnings("unchecked")
			Map<String, Object> tenant = (Map<String, Object>) TenantContext.getTenant();
			sqlBuilder.append(" AND ( LOWER(relname) LIKE 'ibps_%' OR LOWER(relname) LIKE 'act_%' OR LOWER(relname) LIKE 'demo_%'");
			sqlBuilder.append(" OR LOWER(relname) LIKE '").append(AppUtil.getProperty("business.table.profix", String.class)).append("%'");
			sqlBuilder.append(" OR LOWER(relname) LIKE '").append(tenant.get("code")).append("_%')");
			sql = sqlBuilder.toString();
			sqlBuilder.setLength(0);
		}
		RowMapper<Table> rowMapper = new RowMapper<Table>() {
			@Override
			public Table mapRow(ResultSet rs, int row) throws SQLException {
				Table tableModel = new DefaultTable();
				String tableName = rs.getString("table_name");
				String comments = rs.getString("comments");
				if(StringUtil.isBlank(comments)){
					comments = tableName;
				}
				tableModel.setName(tableName);
				tableModel.setComment(comments);
				return tableModel;
			}
		};
		PageResult pageResult = null;
		// Paging only happens when a Page is given. The dialect is created on first use and then
		// kept in the inherited field for later calls.
		if (BeanUtils.isNotEmpty(page)) {
			if (BeanUtils.isEmpty(dialect)) {
				try {
					dialect = DatabaseFactory.getDialect(this.getDbType());
				} catch (Exception e) {
					throw new BaseException(e);
				}
			}
			// The total is counted on the unpaged SQL before the limit is applied, so PageResult
			// reports the full match count.
			int count = SQLHelp.getCount(sql, dialect, jdbcTemplate);
			pageResult = new PageResult(page.getPageNo(), page.getPageSize(), count);
			if (dialect.supportsLimitOffset()) {
				sql = dialect.getLimitString(sql, page.getStartIndex(), page.getPageSize());
			} else {
				// Dialects without offset support receive a start index of 0 and the page size as
				// the limit.
				sql = dialect.getLimitString(sql, 0, page.getPageSize());
			}
		}
		List<Table> tableModels = jdbcTemplate.query(sql, rowMapper);
		List<String> tableNames = new ArrayList<String>();
		for (Table model : tableModels) {
			tableNames.add(model.getName());
		}
		// Fetches columns for the whole page with one batch query instead of one query per table.
		Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table model : tableModels) {
				// Names are compared without case to link each column group to its model. A table
				// absent from the map keeps whatever column list DefaultTable starts with.
				if (model.getName().equalsIgnoreCase(entry.getKey())) {
					model.setColumnList(entry.getValue());
				}
			}
		}
		// With paging, the result is a PageList carrying the page number, size and total.
		// Otherwise a plain list is returned.
		if (BeanUtils.isNotEmpty(pageResult)) {
			return new PageList<Table>(tableModels, pageResult);
		}
		return tableModels;
	}

	@Override
	public List<Table> getTableModelByName(String tableName) {
		return getTableModelByName(tableName,null);
	}

	@Override
	public List<String> getPKColumns(String tableName) {
		return getPkColumns(tableName);
	}


	/**
	 * 表名到其主键字段，没有主键的表不在结果中。
	 */
	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		// Runs one pkSql query per name, so the number of round trips grows with the size of the
		// list.
		final Map<String, List<String>> columnsMap = new HashMap<String, List<String>>();
		for(String name : tableNames){
			List<String> columns = getPkColumns(name);
			if (!columns.isEmpty()) {
				columnsMap.put(name, columns);
			}
		}
		return columnsMap;
	}

	/**
	 * 判断表是否存在
	 * 
	 * @param tableName 表名称
	 * @return
	 */
	@Override
	public boolean isTableExist(String tableName) {
		tableName = tableName.toLowerCase();
		StringBuffer sql = new StringBuffer();
		// Checks pg_tables for the lowercased, escaped name.
		sql.append("select COUNT(1) from pg_tables t where t.tablename='").append(escapeLiteral(tableName)).append("'");
		// The schema condition is added only when TenantUtil.isTenantEnabledAll() is true.
		// Otherwise a table with that name in any schema counts as existing.
		if (TenantUtil.isTenantEnabledAll()) {
			sql.append(" and schemaname='").append(getSchemaName(getCurrentAlias())).append("'");
		}
		return jdbcTemplate.queryForObject(sql.toString(), Integer.class).intValue() > 0;
	}

	@Override
	public String getColumnType(Column column) {
		return getColumnType(column.getColumnType(), column.getCharLen(), column.getIntLen(), column.getDecimalLen());
	}

	public String getColumnType(String columnType, int charLen, int intLen, int decimalLen) {
		// Type keys are compared case-sensitively, and anything unrecognised becomes VARCHAR(200).
		// For example, number with intLen 10 and decimalLen 2 gives NUMERIC(12,2), because the
		// precision is the total digit count. int with intLen 8 gives NUMERIC(8), and date, time
		// and timestamp all map to TIMESTAMP.
		if ("varchar".equals(columnType))
			return StringUtil.build("VARCHAR(", charLen, ')');
		else if ("number".equals(columnType))
			return StringUtil.build("NUMERIC(", (intLen + decimalLen), ",", decimalLen, ")");
		else if ("date".equals(columnType) || "timestamp".equals(columnType) || "time".equals(columnType))
			return "TIMESTAMP";
		else if ("int".equals(columnType))
			return StringUtil.build("NUMERIC(", intLen, ")");
		else if ("clob".equals(columnType))
			return "TEXT";
		else
			return "VARCHAR(200)";
	}
	
	private static String escapeLiteral(String value) {
		// Doubles each single quote, as SQL string literals require, so o'brien becomes o''brien.
		// A null value passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	private String getSchemaName(String alias){
		// Starts from the schema configured for the alias.
		String schema = DbUtil.getDBSchemaByAlias(alias);
		if (TenantUtil.isTenantEnabled()) {
			String tenantSchema = TenantUtil.TenantSchemaUtil.getRealSchemaName(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
			// Under multi-tenancy, the current tenant's schema replaces it only when that schema
			// name is non-blank.
			if(StringUtil.isNotBlank(tenantSchema)){
				schema = tenantSchema;
			}
		}
		return schema;
	}
	
	/**
	 * part is inserted inside the pg_class filter and must begin with " AND". The description is
	 * joined on the table's oid with objsubid 0, which is the table-level comment.
	 */
	private String getAllTableSql(String schemaName,String part){
		// Selects only ordinary tables (relkind 'r') in the named schema. Each row exposes
		// table_name and comments, the two labels that every row mapper in this class reads.
		return StringUtil.build(
				"SELECT A.relname AS table_name,pgde.description AS comments FROM ( SELECT relname, oid FROM pg_class WHERE relkind = 'r' ",
				part,
				" AND relnamespace = ( SELECT oid FROM pg_namespace WHERE nspname = '",
				schemaName,
				"' ) ) A LEFT JOIN pg_description pgde ON pgde.objoid = A.oid AND pgde.objsubid=0");
	}
}
