/*
 * Reads table and column metadata for one Kingbase schema and maps generic column types to
 * Kingbase DDL. Table lookups go through getTablesLike or getTables, which put the current schema
 * first among the bind arguments and hand off to the inherited queryTables for optional paging.
 * Column lookups run the index query first and give its rows to KingbaseColumnMap, which maps the
 * columns query. Schema and table names are compared with upper() on both sides, so matching
 * ignores case, and names come back upper-cased.
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.KingbaseColumnMap;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 人大金仓数据库表元数据，读 information_schema 和 sys_* 系统表。表名、字段名按大写返回。
 */
public class KingbaseTableMeta extends BaseTableMeta {
	/**
	 * 表及其注释，%s 为附加条件
	 */
	private static final String SQL_TABLES = "SELECT upper(tc.relname) TABLE_NAME, td.description COMMENTS FROM sys_class tc"
			+ " INNER JOIN sys_namespace tn ON tc.relnamespace = tn.oid"
			+ " LEFT JOIN sys_description td ON td.objoid = tc.oid AND td.objsubid = 0"
			+ " WHERE tc.relkind IN ('r','p') AND upper(tn.nspname) = upper(?)%s ORDER BY TABLE_NAME";

	/**
	 * 字段，CONTYPE 为 p（主键）或 f（外键）
	 */
	private static final String SQL_COLUMNS = "SELECT upper(c.table_name) TABLE_NAME, upper(c.column_name) COLUMN_NAME, c.is_nullable IS_NULLABLE,"
			+ " upper(c.udt_name) UDT_NAME, c.character_maximum_length LENGTH, c.numeric_precision PRECISIONS, c.numeric_scale SCALE,"
			+ " k.contype CONTYPE, d.description DESCRIPTION FROM information_schema.columns c"
			+ " LEFT JOIN (SELECT u.table_schema, u.table_name, u.column_name, max(CASE t.constraint_type WHEN 'PRIMARY KEY' THEN 'p' ELSE 'f' END) contype"
			+ " FROM information_schema.table_constraints t INNER JOIN information_schema.key_column_usage u"
			+ " ON u.constraint_schema = t.constraint_schema AND u.constraint_name = t.constraint_name AND u.table_name = t.table_name"
			+ " WHERE t.constraint_type IN ('PRIMARY KEY','FOREIGN KEY') GROUP BY u.table_schema, u.table_name, u.column_name) k"
			+ " ON k.table_schema = c.table_schema AND k.table_name = c.table_name AND k.column_name = c.column_name"
			+ " LEFT JOIN (SELECT tn.nspname, tc.relname, ta.attname, td.description FROM sys_class tc"
			+ " INNER JOIN sys_namespace tn ON tc.relnamespace = tn.oid INNER JOIN sys_attribute ta ON ta.attrelid = tc.oid"
			+ " INNER JOIN sys_description td ON td.objoid = tc.oid AND td.objsubid = ta.attnum) d"
			+ " ON upper(d.nspname) = upper(c.table_schema) AND upper(d.relname) = upper(c.table_name) AND upper(d.attname) = upper(c.column_name)"
			+ " WHERE upper(c.table_schema) = upper(?) AND upper(c.table_name) = upper(?) ORDER BY c.ordinal_position";

	/**
	 * 表中有索引的字段
	 */
	private static final String SQL_INDEX_COLUMNS = "SELECT upper(tc.relname) TABLE_NAME, upper(ta.attname) COLUMN_NAME FROM sys_index ti"
			+ " INNER JOIN sys_class tc ON ti.indrelid = tc.oid INNER JOIN sys_namespace tn ON tc.relnamespace = tn.oid"
			+ " INNER JOIN sys_attribute ta ON ta.attrelid = tc.oid AND ta.attnum = ANY (ti.indkey)"
			+ " WHERE upper(tn.nspname) = upper(?) AND upper(tc.relname) = upper(?)";

	/**
	 * 主键字段，%s 为表名占位符列表
	 */
	private static final String SQL_PK = "SELECT upper(u.table_name) TABLE_NAME, upper(u.column_name) COLUMN_NAME"
			+ " FROM information_schema.table_constraints t INNER JOIN information_schema.key_column_usage u"
			+ " ON u.constraint_schema = t.constraint_schema AND u.constraint_name = t.constraint_name AND u.table_name = t.table_name"
			+ " WHERE t.constraint_type = 'PRIMARY KEY' AND upper(t.table_schema) = upper(?) AND upper(t.table_name) IN (%s)"
			+ " ORDER BY u.table_name, u.ordinal_position";

	/**
	 * Counts only base tables, so a view with the given name yields false; the comparison ignores
	 * case.
	 */
	private static final String SQL_TABLE_EXIST = "SELECT count(1) FROM information_schema.tables"
			+ " WHERE table_type = 'BASE TABLE' AND upper(table_schema) = upper(?) AND upper(table_name) = upper(?)";

	@Override
	public String getDbType() {
		// Also passed to DatabaseFactory.getDialect by queryTables when no dialect is set, so it
		// must equal the registry key.
		return "kingbase";
	}

	/**
	 * 注释为空时用名称
	 */
	public static String getComments(String comment, String name) {
		// Used by getTableByName when the name lookup returns no comment.
		return StringUtil.isBlank(comment) ? name : comment;
	}

	@Override
	public boolean isEmpty() {
		// An empty condition lists every table in the schema. Without a page, the full list is
		// fetched just to test whether it is empty.
		return getTables("", new ArrayList<Object>(), null).isEmpty();
	}

	@Override
	public Map<String, String> getTablesByName(String tableName) {
		// A blank name lists all tables; otherwise the match is on a substring. For example, user
		// finds T_USER_ROLE.
		return toNameMap(getTablesLike(tableName, null));
	}

	@Override
	public Map<String, String> getTablesByName(List<String> names) {
		List<Object> args = new ArrayList<Object>();
		// With 2 names the condition becomes AND upper(tc.relname) IN (upper(?),upper(?)).
		// getTables then puts the schema in front, because its ? comes before this condition.
		for (String name : names) {
			args.add(name.toUpperCase());
		}
		return toNameMap(getTables(StringUtil.build(" AND upper(tc.relname) IN (", placeholders(names.size(), "upper(?)"), ")"), args, null));
	}

	@Override
	public Table getTableByName(String tableName) {
		Table table = new DefaultTable();
		// Upper-cased to match the TABLE_NAME keys the query returns. A table that does not exist
		// still gets its name as the comment and an empty column list.
		table.setName(tableName.toUpperCase());
		table.setComment(getComments(getTablesByName(Collections.singletonList(tableName)).get(table.getName()), table.getName()));
		table.setColumnList(getColumnsByTableName(tableName));
		return table;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Column> getColumnsByTableName(String tableName) {
		// The schema is resolved once, so both queries use the same schema, including a tenant
		// schema.
		String schema = getSchemaName();
		// The index rows are read first because KingbaseColumnMap receives them when it is built
		// for the columns query.
		List<Map> idxMaps = (List) jdbcTemplate.queryForList(SQL_INDEX_COLUMNS, schema, tableName);
		return jdbcTemplate.query(SQL_COLUMNS, new KingbaseColumnMap(idxMaps), schema, tableName);
	}

	@Override
	public List<Table> getTableModelByName(String tableName) {
		return getTableModelByName(tableName, null);
	}

	/**
	 * 名称包含给定部分的表及其字段；分页时返回带分页结果的列表
	 */
	@Override
	public List<Table> getTableModelByName(String tableName, Page page) {
		// Each returned table costs two more queries, for its index columns and its columns. With
		// a page, only that page's tables are filled in, and the PageList itself is returned.
		List<Table> tables = getTablesLike(tableName, page);
		for (Table table : tables) {
			table.setColumnList(getColumnsByTableName(table.getName()));
		}
		return tables;
	}

	@Override
	public List<String> getPKColumns(String tableName) {
		// The result map is keyed by upper-case name, so the lookup upper-cases too. A table
		// without a primary key gives an empty list, never null.
		List<String> columns = getPKColumns(Collections.singletonList(tableName)).get(tableName.toUpperCase());
		return columns == null ? new ArrayList<String>() : columns;
	}

	/**
	 * 大写表名到其主键字段；没有主键的表不在结果中
	 */
	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		List<Object> args = new ArrayList<Object>();
		// The argument order follows the SQL: the schema first, then one upper-cased name per IN
		// placeholder.
		args.add(getSchemaName());
		for (String tableName : tableNames) {
			args.add(tableName.toUpperCase());
		}
		Map<String, List<String>> columnsMap = new LinkedHashMap<String, List<String>>();
		for (Map<String, Object> row : jdbcTemplate.queryForList(String.format(SQL_PK, placeholders(tableNames.size(), "upper(?)")), args.toArray())) {
			// Rows arrive ordered by table and then by ordinal_position, so a composite key's
			// columns are appended in key order.
			columnsMap.computeIfAbsent((String) row.get("TABLE_NAME"), key -> new ArrayList<String>()).add((String) row.get("COLUMN_NAME"));
		}
		return columnsMap;
	}

	@Override
	public boolean isTableExist(String tableName) {
		return jdbcTemplate.queryForObject(SQL_TABLE_EXIST, Integer.class, getSchemaName(), tableName) > 0;
	}

	@Override
	public String getColumnType(Column column) {
		// Compared ignoring case. For example, number with intLen 8 and decimalLen 2 gives
		// NUMERIC(10,2), and int with intLen 10 gives NUMERIC(10).
		String columnType = column.getColumnType();
		if ("varchar".equalsIgnoreCase(columnType)) {
			return StringUtil.build("VARCHAR(", column.getCharLen(), ")");
		} else if ("number".equalsIgnoreCase(columnType)) {
			return StringUtil.build("NUMERIC(", column.getIntLen() + column.getDecimalLen(), ",", column.getDecimalLen(), ")");
		} else if ("int".equalsIgnoreCase(columnType)) {
			return StringUtil.build("NUMERIC(", column.getIntLen(), ")");
		} else if ("date".equalsIgnoreCase(columnType)) {
			return "DATE";
		} else if ("timestamp".equalsIgnoreCase(columnType)) {
			return "TIMESTAMP";
		} else if ("clob".equalsIgnoreCase(columnType)) {
			return "TEXT";
		}
		// An unknown or null column type falls back to VARCHAR(200).
		return "VARCHAR(200)";
	}

	private List<Table> getTablesLike(String tableName, Page page) {
		List<Object> args = new ArrayList<Object>();
		// A blank name adds no condition; getTables still adds the schema to the empty argument
		// list.
		if (StringUtil.isBlank(tableName)) {
			return getTables("", args, page);
		}
		// Percent signs on both sides give a contains match. For example, role becomes %ROLE%.
		args.add(StringUtil.build("%", tableName.toUpperCase(), "%"));
		return getTables(" AND upper(tc.relname) LIKE ?", args, page);
	}

	/**
	 * 当前schema中满足附加条件的表（名称和注释）；分页时返回带分页结果的列表
	 */
	private List<Table> getTables(String part, List<Object> args, Page page) {
		// Changes the caller's list by inserting the schema at index 0, because the schema's
		// placeholder precedes the added condition's. Every caller in this class passes a new
		// list, so the schema is never added twice.
		args.add(0, getSchemaName());
		// The condition text is inserted at %s while the values stay bound through ?. For example,
		// the part AND upper(tc.relname) LIKE ? goes with the arguments [schema, %USER%].
		return queryTables(String.format(SQL_TABLES, part), args, page);
	}
}
