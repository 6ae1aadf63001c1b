/*
 * Reads MySQL table metadata from information_schema, limited to base tables in the schema that
 * getSchemaName returns. Table lists go through getTables. It puts the schema first among the bind
 * arguments, splices an extra WHERE fragment into SQL_TABLES and hands off to queryTables. Column
 * and primary-key lookups bind the schema and table names straight into jdbcTemplate queries.
 * getTableByName and getTableModelByName pair a table query with one column query per table.
 * getColumnType maps generic column types to MySQL DDL types.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.MySQLColumnMap;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MySQL数据库表元数据，读 information_schema；schema 即连接的 catalog（数据库）。表名、字段名按库中原样返回。
 */
public class MySQLTableMeta extends BaseTableMeta {
	/**
	 * 表及其注释，%s 为附加条件
	 */
	private static final String SQL_TABLES = "SELECT TABLE_NAME table_name, TABLE_COMMENT comments FROM information_schema.TABLES"
			+ " WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE'%s ORDER BY TABLE_NAME";

	/**
	 * 字段，is_pk、is_fk、is_idx 为计数
	 */
	private static final String SQL_COLUMNS = "SELECT c.TABLE_NAME table_name, c.COLUMN_NAME column_name, c.DATA_TYPE data_type,"
			+ " c.CHARACTER_MAXIMUM_LENGTH length, c.NUMERIC_PRECISION precisions, c.NUMERIC_SCALE scale,"
			+ " c.COLUMN_COMMENT column_comment, c.IS_NULLABLE is_nullable, CASE c.COLUMN_KEY WHEN 'PRI' THEN 1 ELSE 0 END is_pk,"
			+ " (SELECT count(1) FROM information_schema.KEY_COLUMN_USAGE k WHERE k.TABLE_SCHEMA = c.TABLE_SCHEMA"
			+ " AND k.TABLE_NAME = c.TABLE_NAME AND k.COLUMN_NAME = c.COLUMN_NAME AND k.REFERENCED_TABLE_NAME IS NOT NULL) is_fk,"
			+ " (SELECT count(1) FROM information_schema.STATISTICS s WHERE s.TABLE_SCHEMA = c.TABLE_SCHEMA"
			+ " AND s.TABLE_NAME = c.TABLE_NAME AND s.COLUMN_NAME = c.COLUMN_NAME) is_idx"
			+ " FROM information_schema.COLUMNS c WHERE c.TABLE_SCHEMA = ? AND c.TABLE_NAME = ? ORDER BY c.ORDINAL_POSITION";

	/**
	 * 主键字段，%s 为表名占位符列表
	 */
	private static final String SQL_PK = "SELECT TABLE_NAME table_name, COLUMN_NAME column_name FROM information_schema.KEY_COLUMN_USAGE"
			+ " WHERE CONSTRAINT_NAME = 'PRIMARY' AND TABLE_SCHEMA = ? AND TABLE_NAME IN (%s) ORDER BY TABLE_NAME, ORDINAL_POSITION";

	/**
	 * isTableExist treats any count above zero as the table existing.
	 */
	private static final String SQL_TABLE_EXIST = "SELECT count(1) FROM information_schema.TABLES"
			+ " WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' AND TABLE_NAME = ?";

	@Override
	public String getDbType() {
		return "mysql";
	}

	@Override
	public boolean isEmpty() {
		// An empty condition with no page lists every base table in the schema, so an empty result
		// means the schema has none.
		return getTables("", new ArrayList<Object>(), null).isEmpty();
	}

	@Override
	public Map<String, String> getTablesByName(String tableName) {
		// A blank name gives no LIKE condition, so every table in the schema is returned.
		return toNameMap(getTablesLike(tableName, null));
	}

	@Override
	public Map<String, String> getTablesByName(List<String> names) {
		// Adds one ? placeholder per name to the IN list; the schema is later put in front of
		// these names as the first bind argument.
		return toNameMap(getTables(StringUtil.build(" AND TABLE_NAME IN (", placeholders(names.size(), "?"), ")"), new ArrayList<Object>(names), null));
	}

	@Override
	public Table getTableByName(String tableName) {
		Table table = new DefaultTable();
		table.setName(tableName);
		// The comment is looked up by exact name, so a table that does not exist still produces a
		// Table, with its own name as the comment.
		String comment = getTablesByName(Collections.singletonList(tableName)).get(tableName);
		// A blank or missing comment falls back to the table name.
		table.setComment(StringUtil.isBlank(comment) ? tableName : comment);
		table.setColumnList(getColumnsByTableName(tableName));
		return table;
	}

	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		// Binds the schema and then the table, matching the two ? in SQL_COLUMNS; rows come back
		// in ORDINAL_POSITION order and MySQLColumnMap maps each row.
		return jdbcTemplate.query(SQL_COLUMNS, new MySQLColumnMap(), getSchemaName(), tableName);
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
		// Runs one column query per table returned, so a broad pattern means one table query plus
		// N column queries.
		List<Table> tables = getTablesLike(tableName, page);
		for (Table table : tables) {
			table.setColumnList(getColumnsByTableName(table.getName()));
		}
		return tables;
	}

	@Override
	public List<String> getPKColumns(String tableName) {
		// Delegates to the batch form; a table without a primary key is absent from that map, so
		// an empty list is returned instead of null.
		List<String> columns = getPKColumns(Collections.singletonList(tableName)).get(tableName);
		return columns == null ? new ArrayList<String>() : columns;
	}

	/**
	 * 表名到其主键字段；没有主键的表不在结果中
	 */
	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		// Copies the names so the caller's list is not changed.
		List<Object> args = new ArrayList<Object>(tableNames);
		// The schema must be the first argument because its ? comes before the IN list in SQL_PK.
		args.add(0, getSchemaName());
		Map<String, List<String>> columnsMap = new LinkedHashMap<String, List<String>>();
		for (Map<String, Object> row : jdbcTemplate.queryForList(String.format(SQL_PK, placeholders(tableNames.size(), "?")), args.toArray())) {
			// Rows are sorted by table and then by key position, so each list keeps composite-key
			// order; LinkedHashMap keeps tables in the order returned.
			columnsMap.computeIfAbsent((String) row.get("table_name"), key -> new ArrayList<String>()).add((String) row.get("column_name"));
		}
		return columnsMap;
	}

	@Override
	public boolean isTableExist(String tableName) {
		return jdbcTemplate.queryForObject(SQL_TABLE_EXIST, Integer.class, getSchemaName(), tableName) > 0;
	}

	/**
	 * 字段类型：varchar、number、int（9位以内为INT）、date/datetime、clob，其余为VARCHAR(200)
	 */
	@Override
	public String getColumnType(Column column) {
		// Comparisons ignore case; a null type matches no branch and becomes VARCHAR(200).
		String columnType = column.getColumnType();
		if ("varchar".equalsIgnoreCase(columnType)) {
			return StringUtil.build("VARCHAR(", column.getCharLen(), ")");
		} else if ("number".equalsIgnoreCase(columnType)) {
			// Precision is integer digits plus decimal digits: intLen 10 and decimalLen 2 give
			// DECIMAL(12,2).
			return StringUtil.build("DECIMAL(", column.getIntLen() + column.getDecimalLen(), ",", column.getDecimalLen(), ")");
		} else if ("int".equalsIgnoreCase(columnType)) {
			// intLen 9 gives INT; intLen 18 gives BIGINT(18).
			return column.getIntLen() < 10 ? "INT" : StringUtil.build("BIGINT(", column.getIntLen(), ")");
		} else if ("date".equalsIgnoreCase(columnType) || "datetime".equalsIgnoreCase(columnType)) {
			return "DATETIME";
		} else if ("clob".equalsIgnoreCase(columnType)) {
			return "LONGTEXT";
		}
		return "VARCHAR(200)";
	}

	private List<Table> getTablesLike(String tableName, Page page) {
		List<Object> args = new ArrayList<Object>();
		if (StringUtil.isBlank(tableName)) {
			return getTables("", args, page);
		}
		// Wraps the name in % so the match is on containment; % and _ inside the name keep their
		// LIKE meaning.
		args.add(StringUtil.build("%", tableName, "%"));
		return getTables(" AND TABLE_NAME LIKE ?", args, page);
	}

	/**
	 * 当前schema中满足附加条件的表（名称和注释）；分页时返回带分页结果的列表
	 */
	private List<Table> getTables(String part, List<Object> args, Page page) {
		// Inserts the schema at index 0 of the caller's list, so each caller passes a fresh list;
		// the part must hold exactly one ? for each remaining argument.
		args.add(0, getSchemaName());
		return queryTables(String.format(SQL_TABLES, part), args, page);
	}
}
