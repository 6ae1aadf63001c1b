/*
 * Lists and creates PostgreSQL views in the schema of the current data source or tenant. View
 * names come from PG_VIEWS, filtered by schema and an optional name filter, and the paged variants
 * hand paging to the inherited getForList helpers. The model-building methods then load the
 * columns of all the views they found with one batched information_schema query and attach them by
 * case-insensitive name. Every query resolves its alias the same way: the current alias first,
 * then the dynamic data source key, which is then mapped to a schema that tenancy can override.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.PostgreSQLColumnMap;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * @Description: PostgreSQl视图操作实现
 */
public class PostgreViewOperator extends BaseViewOperator implements IViewOperator {
	/**
	 * The single %s is filled with the schema name, and name filters are appended after it as
	 * extra AND conditions.
	 */
	private static final String sqlAllView = "SELECT VIEWNAME FROM PG_VIEWS where schemaname = '%s'";

	/**
	 * The first %s takes the schema and the second takes extra condition text placed after the
	 * schema filter. is_pk and is_fk count primary or foreign key constraints whose first key
	 * column has this column's name, is_idx counts index attributes with that name, the LEFT JOIN
	 * supplies column comments, and rows are ordered by the numeric dtd_identifier.
	 */
	private static final String SQL_GET_COLUMNS_BATCH = "SELECT tt.* from (SELECT DISTINCT TABLE_NAME table_name,COLUMN_NAME column_name,udt_name data_type,character_maximum_length length,numeric_precision precisions,numeric_scale scale,d.comment column_comment,is_nullable,dtd_identifier,"
			+ "(select count(*)  from pg_constraint  inner join pg_class on pg_constraint.conrelid = pg_class.oid  inner join pg_attribute  on pg_attribute.attrelid = pg_class.oid and  "
			+ "pg_attribute.attnum = pg_constraint.conkey[1]  where pg_class.relname = table_name  and pg_constraint.contype='p'  "
			+ "and COLUMN_NAME = pg_attribute.attname) is_pk," + "(select count(*) from  pg_constraint inner join pg_class  on pg_constraint.conrelid = pg_class.oid  "
			+ "inner join pg_attribute on pg_attribute.attrelid = pg_class.oid  and  pg_attribute.attnum = pg_constraint.conkey[1]  "
			+ "where pg_class.relname = table_name  and pg_constraint.contype='f'  and COLUMN_NAME = pg_attribute.attname) is_fk, "
			+ "(select count(*) from  pg_statio_all_indexes inner join pg_class  on pg_statio_all_indexes.relid = pg_class.oid   "
			+ "inner join pg_attribute on pg_attribute.attrelid = pg_statio_all_indexes.indexrelid  where pg_class.relname = table_name  "
			+ "and COLUMN_NAME = pg_attribute.attname) is_idx" + " from information_schema.columns "
			+ "LEFT JOIN (SELECT c.relname, col_description(a.attrelid,a.attnum) as comment,a.attname as name FROM pg_class as c,pg_attribute as a where a.attrelid = c.oid "
			+ "and a.attnum>0) d ON d.relname = TABLE_NAME and d.name = COLUMN_NAME where  table_schema='%s'  %s) tt order by to_number(tt.dtd_identifier,'999')";

	private static final String DB_TYPE = "postgres";

	@Override
	public String getDbType() {
		return DB_TYPE;
	}

	public void createOrRep(String viewName, String sql) throws Exception {
		// The given query is wrapped in parentheses, and the view name is inserted as it stands.
		String createSql = StringUtil.build("CREATE OR REPLACE VIEW ", viewName, " as (", sql, ")");
		execute(createSql);
	}

	public List<String> getViews(String viewName) throws SQLException {
		// Falls back to the dynamic data source key when no alias is bound, so the schema lookup
		// always gets some alias.
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String sql = String.format(sqlAllView, getSchemaName(alias));
		if (StringUtil.isNotEmpty(viewName)) {
			// Single quotes are doubled so the name stays inside the literal, and the trailing %
			// makes a prefix match, e.g. "ord" becomes LIKE 'ord%'.
			sql = StringUtil.build(sql, " AND VIEWNAME LIKE ", "'", viewName.replace("'", "''"), "%'");
		}
		return jdbcTemplate.queryForList(sql, String.class);
	}

	public List<String> getViews(String viewName, Page page) throws SQLException, Exception {
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String sql = String.format(sqlAllView, getSchemaName(alias));
		if (StringUtil.isNotEmpty(viewName)) {
			sql = StringUtil.build(sql, " AND VIEWNAME LIKE ", "'", viewName.replace("'", "''"), "%'");
		}

		// Paging and the database-specific page SQL are left to the inherited helper, keyed by
		// DB_TYPE.
		return this.getForList(sql, page, String.class, DB_TYPE);
	}

	public List<Table> getViewsByName(String viewName, Page page) throws Exception {
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String sql = String.format(sqlAllView, getSchemaName(alias));
		if (StringUtil.isNotEmpty(viewName)) {
			sql = StringUtil.build(sql, " AND VIEWNAME LIKE ", "'", viewName.replace("'", "''"), "%'");
		}
		RowMapper<Table> rowMapper = new RowMapper<Table>() {
			public Table mapRow(ResultSet rs, int row) throws SQLException {
				Table table = new DefaultTable();
				table.setName(rs.getString("viewname"));
				// PG_VIEWS has no comment column, so the view name doubles as the comment.
				table.setComment(table.getName());
				return table;
			}
		};
		List<Table> tableModels = getForList(sql, page, rowMapper, DB_TYPE);
		List<String> tableNames = new ArrayList<String>();
		for (Table table : tableModels) {
			tableNames.add(table.getName());
		}
		// Loads the columns of every view on the page in one query instead of one query per view.
		Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table table : tableModels) {
				// Names are matched without regard to case, and a view that gets no entry in the
				// map keeps its default column list.
				if (table.getName().equalsIgnoreCase(entry.getKey())) {
					table.setColumnList(entry.getValue());
				}
			}
		}
		return tableModels;
	}

	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		String sql = sqlAllView;
		if (StringUtil.isNotEmpty(viewName)) {
			sql = StringUtil.build(sql, " and VIEWNAME = '", viewName.replace("'", "''"), "'");
		}

		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		sql = String.format(sql, getSchemaName(alias));

		RowMapper<Table> rowMapper = new RowMapper<Table>() {
			public Table mapRow(ResultSet rs, int row) throws SQLException {
				Table table = new DefaultTable();
				table.setName(rs.getString("viewname"));
				table.setComment(rs.getString("viewname"));
				return table;
			}
		};
		// Runs without tenant rewriting, using a fresh default page.
		List<Table> tableModels = getForListWithoutTenant(sql, new DefaultPage(), rowMapper, DB_TYPE);
		List<String> tableNames = new ArrayList<String>();
		for (Table table : tableModels) {
			tableNames.add(table.getName());
		}
		Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table table : tableModels) {
				if (table.getName().equalsIgnoreCase(entry.getKey())) {
					table.setColumnList(entry.getValue());
				}
			}
		}

		// Returns the first matching view, or an empty DefaultTable when none exists.
		return tableModels != null && tableModels.size() > 0 ? tableModels.get(0) : new DefaultTable();
	}

	/**
	 * 根据表名批量查询
	 */
	private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {
		String sql = SQL_GET_COLUMNS_BATCH;
		Map<String, List<Column>> map = new HashMap<String, List<Column>>();
		// An empty list returns an empty map, because an IN clause with no placeholders would be
		// invalid SQL.
		if (tableNames != null && tableNames.size() == 0) {
			return map;
		}
		StringBuilder sqlBuilder = new StringBuilder();
		for (int i = 0; i < tableNames.size(); i++) {
			sqlBuilder.append("?,");
		}
		// Drops the trailing comma, so three names give "?,?,?".
		sqlBuilder.setLength(sqlBuilder.length() - 1);
		// in条件
		String tableSql = StringUtil.build(" AND TABLE_NAME IN (", sqlBuilder.toString(), ") ");
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String schema = getSchemaName(alias);
		// The table names themselves are not formatted into the SQL; they are bound as parameters
		// on the next line.
		sql = String.format(sql, schema, tableSql);
		List<Column> columnModels = jdbcTemplate.query(sql, new PostgreSQLColumnMap(), tableNames.toArray());
		// Groups the columns by table name while keeping the query's column-position order within
		// each list.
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

	@Override
	public String getType(String type) {
		type = type.toLowerCase();
		// For example, int4, numeric and float8 map to number, while any name containing number
		// also does; bigserial matches nothing and falls through to varchar.
		if (type.indexOf("number") > -1 || type.matches("int[248]|numeric|float[48]")) {
			return "number";
		}
		// Covers date and every type starting with time, such as timestamp and timetz.
		if (type.indexOf("date") > -1 || type.startsWith("time")) {
			return "date";
		}
		if (type.indexOf("char") > -1) {
			return "varchar";
		}

		return "varchar";
	}

	/**
	 * 后备实现
	 */
	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column columnModel) {
		// 暂用作备用
	}

	/**
	 * Resolves the schema configured for the alias, unless tenancy replaces it.
	 */
	private String getSchemaName(String alias) {
		String schema = DbUtil.getDBSchemaByAlias(alias);
		// 获得真实的schema名称
		if (TenantUtil.isTenantEnabled()) {
			// When tenancy is enabled, the schema comes from the current tenant id and provider,
			// and the alias-derived schema is ignored.
			schema = TenantUtil.TenantSchemaUtil.getRealSchemaName(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		}

		return schema;
	}

}
