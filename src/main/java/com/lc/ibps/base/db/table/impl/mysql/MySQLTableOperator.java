/*
 * Builds MySQL DDL statements from the Table and Column models and runs them through the inherited
 * execute and batchUpdate helpers. createTable assembles one CREATE TABLE string with column types
 * from getTableMeta, defaults, escaped comments and a composite primary key, and only then creates
 * the indexes. Column additions and changes are turned into separate SQL strings for each column
 * (the column change, the primary key, the index), which are collected in a list and sent as one
 * batch. Comment text is passed through escapeComment before it is put inside single quotes.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.optional.Pair;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mysql数据库的表操作。
 * 
 */
public class MySQLTableOperator extends BaseTableOperator {
	/**
	 * Used only to write the generated SQL at debug level.
	 */
	private static Logger logger = LoggerFactory.getLogger(MySQLTableOperator.class);


	/**
	 * 获取数据库类型。
	 * 
	 * @return
	 */
	@Override
	public String getDbType() {
		return "mysql";
	}

	/**
	 * 根据表对象创建表。
	 */
	public void  createTable(Table table) throws SQLException{
		List<Column> columnList = table.getColumnList();
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder pkColumnBuilder = new StringBuilder();// 主键的列
		sqlBuilder.append("CREATE TABLE ").append(table.getName()).append(" (\n");
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			sqlBuilder.append(column.getName()).append(" ");
			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");
			// 主键
			if ("Y".equals(column.getIsPk())) {				
				// Primary key columns are joined with commas, so columns id and code give
				// "id,code" for the PRIMARY KEY clause.
				if (pkColumnBuilder.length() <= 0) {
					pkColumnBuilder.append(column.getName());
				} else {
					pkColumnBuilder.append(",").append(column.getName());
				}
			}else{
				// Defaults are applied only to non-key columns.
				setDefaultValue(column, sqlBuilder);
			}
			if (StringUtil.isNotEmpty(column.getComment())) {
				sqlBuilder.append(" COMMENT '").append(escapeComment(column.getComment())).append("'");
			}
			// Every column ends with a comma: it comes before PRIMARY KEY when there is a key, and
			// is cut off in the else branch when there is none.
			sqlBuilder.append(",");
		}
		if (pkColumnBuilder.length() > 0) {
			sqlBuilder.append(" PRIMARY KEY (").append(pkColumnBuilder.toString()).append(")");
		} else {// 删除最后的逗号
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}

		sqlBuilder.append("\n)");
		if (StringUtil.isNotEmpty(table.getComment())) {
			sqlBuilder.append(" COMMENT='").append(escapeComment(table.getComment())).append("'");
		}

		sqlBuilder.append(" COLLATE utf8_bin ");
		sqlBuilder.append(";");
		
		// The table has to exist before any index can be created on it, so indexes are created
		// only after this statement runs.
		execute(sqlBuilder.toString());
		
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			// Key columns are skipped because the primary key already indexes them; a column
			// flagged as either foreign key or index gets one index.
			if (!"Y".equals(column.getIsPk())) {
				if ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex())) {
					createIndex(column);
				}
			}
		}
	}
	
	/**
	 * 处理特殊的数据类型设置。
	 * @param column
	 * @param sqlBuilder
	 */
	@Override
	protected void handlerException(Column column, StringBuilder sqlBuilder) {
		// A NOT NULL date or datetime column gets current_timestamp as its default. Here "N" is
		// compared without regard to case, while elsewhere in this class it must match exactly.
		if("N".equalsIgnoreCase(column.getIsNull()) && ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType()))){
			setDateDefaultValue(sqlBuilder,"current_timestamp", column.getFormat(),false);
		}
	}
	
	/**
	 * 删除表对象。
	 */
	public void dropTable(String tableName)
			throws SQLException {
		// Dropping a table that does not exist does nothing and raises no error.
		if(!getTableMeta().isTableExist(tableName)){
			return ;
		}
		String sql = StringUtil.build("drop table ",tableName);
		execute(sql);
	}

	/**
	 * 修改表的注释信息。
	 * 
	 * @param tableName
	 * @param comment
	 */
	public void updateTableComment(String tableName, String comment)
			throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName).append(" COMMENT '")
				.append(escapeComment(comment)).append("';\n");
		execute(sqlBuilder.toString());
	}

	private static String escapeComment(String comment) {
		if (comment == null) {
			return null;
		}
		// Backslashes are doubled and single quotes are doubled, so it's a\b becomes it''s a\\b
		// and stays inside the quoted literal.
		return comment.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 新增一个列。
	 * 
	 * @param tableName
	 * @param column
	 */
	public void addColumn(String tableName, Column column)
			throws SQLException {
		List<Column> columns = new ArrayList<Column>();
		columns.add(column);
		// A single column goes through the batch path as a list of one.
		addColumnBatch(tableName, columns);
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns)
			throws SQLException {
		List<String> sqls = new ArrayList<String>();
		for (Column column : columns) {
			Pair<String, String> pair = getAddColumnSql(tableName, column);
			sqls.add(pair.getFirst());
			// The index statement is queued right after its ALTER TABLE ADD, so the column exists
			// before it is indexed; a null or blank index SQL is dropped.
			if(StringUtil.isNotBlank(pair.getSecond())) sqls.add(pair.getSecond());
		}
		batchUpdate(sqls);
	}

	private Pair<String, String> getAddColumnSql(String tableName, Column column) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ADD (");
		sqlBuilder.append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		setDefaultValue(column, sqlBuilder);
		if ("N".equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqlBuilder.append(" COMMENT '").append(escapeComment(column.getComment()))
					.append("'");
		}
		sqlBuilder.append(");");
		String idxSql = null;
		// Only the index flag triggers an index here; unlike createTable, the foreign key flag is
		// not checked.
		if ("Y".equals(column.getIsIndex())) {
			Index idx = createIndexObject(column);
			idxSql = indexOperator.createIndexSql(idx);
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("add column sql==========>{}", sqlBuilder.toString());
		}
		// The second value is null when the column needs no index.
		return Pair.of(sqlBuilder.toString(), idxSql);
	}

	/**
	 * 修改列。<br>
	 * @param tableName
	 * @param columnName
	 * @param column
	 */
	public void updateColumn(String tableName, String columnName, Column column)
			throws SQLException {

		// 对mysql数据库进行设置
		execute(getUpdateColumnSql(tableName, columnName, column));
		// The primary key is added after the column change, because that change first drops the
		// old key when the key flag changed.
		String addPkSql = getAddPkSql(tableName, column);
		if(StringUtil.isNotBlank(addPkSql)) execute(addPkSql);
	}

	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns)
			throws SQLException {
		List<String> sqls = new ArrayList<String>();
		// columnNames must line up with columns by position: entry i is the current name, and
		// column.getName() is the name after the change.
		int i = 0;
		for (Column column : columns) {
			String updateColumnSql = getUpdateColumnSql(tableName, columnNames.get(i), column);
			String addPkSql = getAddPkSql(tableName, column);
			String indexSql = getUpdateIndexSql(column);
			if(StringUtil.isNotBlank(updateColumnSql)) sqls.add(updateColumnSql);
			if(StringUtil.isNotBlank(addPkSql)) sqls.add(addPkSql);
			if(StringUtil.isNotBlank(indexSql)) sqls.add(indexSql);
			i++;
		}
		// For each column the batch runs the change first, then the primary key, then the index.
		batchUpdate(sqls.toArray(new String[0]));
	}

	private String getUpdateColumnSql(String tableName, String columnName, Column column) {
		StringBuilder sqlBuilder = new StringBuilder();
		// When the key changed, this string holds two statements: DROP PRIMARY KEY, and then the
		// CHANGE that renames and retypes the column.
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" DROP PRIMARY KEY;");
		}
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" CHANGE ").append(columnName)
				.append(" ").append(column.getName());
		sqlBuilder.append(" ").append(getTableMeta().getColumnType(column));
		// The default is set only when isPk is exactly "N", so a null isPk also skips it.
		if ("N".equals(column.getIsPk())) {// 主键跳过
			// 默认值
			setDefaultValue(column, sqlBuilder);
		}
		// 非空
		if ("N".equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}
		if (column.getComment() != null && column.getComment().length() > 0) {
			sqlBuilder.append(" COMMENT '").append(escapeComment(column.getComment()))
					.append("'");
		}
		if(logger.isDebugEnabled()){
			logger.debug("update column sql==========>{}", sqlBuilder.toString());
		}
		return sqlBuilder.toString();
	}

	/**
	 * Returns an empty string unless the key flag and the key-change flag are both "Y"; callers
	 * skip blank results.
	 */
	private String getAddPkSql(String tableName, Column column) {
		StringBuilder sqlBuilder = new StringBuilder();
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD PRIMARY KEY (")
				.append(column.getName()).append(")");
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("update column sql==========>{}", sqlBuilder.toString());
		}
		return sqlBuilder.toString();
	}

	private String getUpdateIndexSql(Column column) {
		StringBuilder sqlBuilder = new StringBuilder();
		// Index SQL is produced only when the index flag changed: create when the column is now
		// indexed, drop only when it is not a foreign key, and an empty string otherwise.
		if ("Y".equals(column.getIsIndexChange())) {
			if ("Y".equals(column.getIsIndex())) {
				sqlBuilder.append(indexOperator.createIndexSql(createIndexObject(column)));
				
			}else if("N".equals(column.getIsFk())){
				sqlBuilder.append(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("update column sql==========>{}", sqlBuilder.toString());
		}
		return sqlBuilder.toString();
	}

	/**
	 * 为表添加外键（级联删除）。
	 * 
	 * @param pkTableName
	 *            被引用的主键所在表名称。
	 * @param fkTableName
	 *            外键所在表名称。
	 * @param pkField
	 *            被引用的主键字段名。
	 * @param fkField
	 *            外键字段名。
	 */
	public void addForeignKey(String pkTableName,
			String fkTableName, String pkField, String fkField) {
		// Removes the first "W_" in any letter case, so w_order gives the constraint name
		// fk_order.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");// 去掉第一个W_前缀，忽略大小写

		String sql = StringUtil.build("ALTER TABLE ", fkTableName,
				" ADD CONSTRAINT fk_", shortTableName, " FOREIGN KEY (",
				fkField, ") REFERENCES ", pkTableName, " (", pkField,
				") ON DELETE CASCADE");

		// With ON DELETE CASCADE, deleting a row in the referenced table also deletes the rows
		// that point to it.
		execute(sql);
	}

	/**
	 * 删除外键。
	 * 
	 * @param tableName
	 * @param keyName
	 */
	public void dropForeignKey(String tableName, String keyName) {
		// keyName is the constraint name, such as fk_order as built by addForeignKey.
		String sql = StringUtil.build("ALTER TABLE ", tableName,
				" DROP FOREIGN KEY ", keyName);

		execute(sql);
	}

}
