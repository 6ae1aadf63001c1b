/*
 * Builds Oracle DDL text for creating, dropping and altering tables, columns, comments, primary
 * keys and foreign keys, and runs it through the inherited batchUpdate and execute helpers. Each
 * public operation gathers its statements in order into a list and sends them as one batch, so
 * statements that depend on each other run in sequence. Column types come from getTableMeta(), and
 * index statements come from the inherited indexOperator. Default values and comments are written
 * as quoted literals after escapeSqlLiteral, while table and column names are appended as given.
 */
package com.lc.ibps.base.db.table.impl.oracle;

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

public class OracleTableOperator extends BaseTableOperator {
	private static Logger logger = LoggerFactory.getLogger(OracleTableOperator.class);
	
	@Override
	public String getDbType() {
		return "oracle";
	}

	/**
	 * 创建表.
	 * 
	 * @param table
	 * @throws SQLException
	 */
	@Override
	public void createTable(Table table) throws SQLException {
		// Statements are collected in two lists: sqls receives the CREATE TABLE first, and
		// partSqls receives the COMMENT statements, which can only run once the table exists.
		// Columns whose IsPk is "Y" get no default clause and are gathered into a comma-separated
		// key list instead.
		List<Column> columnList = table.getColumnList();
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder pkColumn = new StringBuilder();
		List<String> sqls = new ArrayList<String>();
		List<String> partSqls = new ArrayList<String>();
		if(table.getComment()!=null && table.getComment().length()>0){
			StringBuilder  commentSql= new StringBuilder("COMMENT ON TABLE ");
			commentSql.append(table.getName()).append(" IS '").append(escapeSqlLiteral(table.getComment())).append("'");
			partSqls.add(commentSql.toString());
		}
		sqlBuilder.append("CREATE TABLE ").append(table.getName()).append(" (");
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			sqlBuilder.append("    ").append(column.getName()).append("    ");
			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");
			if ("Y".equals(column.getIsPk())) {
				if (pkColumn.length() == 0) {
					pkColumn.append(column.getName());
				} else {
					pkColumn.append(",").append(column.getName());
				}
			} else {
				setDefaultValue(column, sqlBuilder);
			}
			if(column.getComment()!=null && column.getComment().length()>0){
				StringBuilder comment=new StringBuilder("COMMENT ON COLUMN ");
				comment.append(table.getName()).append(".").append(column.getName());
				comment.append(" IS '").append(escapeSqlLiteral(column.getComment())).append("'");
				partSqls.add(comment.toString());
			}
			// Every column definition ends with a comma. For columns ID (primary key) and NAME,
			// the text reads "CREATE TABLE T (    ID    type ,    NAME    type DEFAULT ...," at
			// this point.
			sqlBuilder.append(",");
		}
		// 建立主键
		if (pkColumn.length() != 0) {
			appendConstraintSql(table, sqlBuilder, pkColumn.toString());
		} else {
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}
		sqlBuilder.append(")");

		sqls.add(sqlBuilder.toString());
		sqls.addAll(partSqls);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
		// Indexes are created only after the batch has run, so the table already exists.
		// Primary-key columns are skipped, and a column is indexed when it is flagged either as a
		// foreign key or as indexed.
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			if (!"Y".equals(column.getIsPk())) {
				if ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex())) {
					createIndex(column);
				}
			}
		}
	}

	/**
	 * Gives the key constraint the name PK_ plus the table name. getUpdateColumnSql drops and
	 * re-adds a constraint under this same name.
	 */
	protected void appendConstraintSql(Table table, StringBuilder sqlBuilder, String pkColumn) {
		sqlBuilder.append(" CONSTRAINT PK_").append(table.getName()).append(" PRIMARY KEY (").append(pkColumn)
				.append(")");
	}

	@Override
	protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append(defaultValue);
		sqlBuilder.append(")");
	}

	/**
	 * The date value and format are put inside TO_DATE, each as an escaped literal. The quotes
	 * argument is not read here.
	 */
	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append("TO_DATE('").append(escapeSqlLiteral(defaultValue)).append("','").append(escapeSqlLiteral(format)).append("')");
		sqlBuilder.append(")");
	}

	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		sqlBuilder.append(" DEFAULT ('");
		sqlBuilder.append(escapeSqlLiteral(defaultValue));
		sqlBuilder.append("') ");
	}

	/**
	 * Doubles each single quote, so "it's" becomes "it''s". Null stays null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 删除表.
	 * 
	 * @param tableName
	 * @throws SQLException
	 */
	@Override
	public void dropTable(String tableName) throws SQLException {
		// Counts the entries in user_objects whose name matches the upper-cased table name. The
		// drop is skipped when that count is zero, so removing an absent table does nothing.
		String selSql = StringUtil.build("select count(*) amount from user_objects where object_name = upper('", escapeSqlLiteral(tableName), "')");
		int amount = queryForObject(selSql, Integer.class);
		if (amount <= 0) {
			return;
		}

		String sql = StringUtil.build("drop table ", tableName);
		execute(sql);
	}

	/**
	 * 修改表注释.
	 * 
	 * @param tableName
	 * @param comment
	 * @throws SQLException
	 */
	@Override
	public void updateTableComment(String tableName, String comment) throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("COMMENT ON TABLE ").append(tableName).append(" IS '").append(escapeSqlLiteral(comment)).append("'\n");
		execute(sqlBuilder.toString());
	}

	/**
	 * 添加字段.
	 * 
	 * @param tableName
	 * @param column
	 * @throws SQLException
	 */
	@Override
	public void addColumn(String tableName, Column column) throws SQLException {
		List<String> sqls = getAddColumnSql(tableName, column);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		for (Column column : columns) {
			sqls.addAll(getAddColumnSql(tableName, column));
		}
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	/**
	 * Returns, in order: the ALTER TABLE ... ADD with type and default, then a COMMENT when the
	 * comment is not blank, then a CREATE INDEX when IsIndex is "Y". Both the single and the batch
	 * add methods run this list as one batch.
	 */
	private List<String> getAddColumnSql(String tableName, Column column) {
		List<String> sqls = new ArrayList<String>();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ADD ");

		sqlBuilder.append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		setDefaultValue(column, sqlBuilder);
		sqls.add(sqlBuilder.toString());
		if (StringUtil.isNotBlank(column.getComment())) {
			String commentSql = StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS '", escapeSqlLiteral(column.getComment()), "'");
			sqls.add(commentSql);
		}
		if ("Y".equals(column.getIsIndex())) {
			Index idx = createIndexObject(column);
			sqls.add(indexOperator.createIndexSql(idx));
		}
		return sqls;
	}

	/**
	 * 修改字段.
	 * 
	 * @param tableName
	 * @param column
	 * @throws SQLException
	 */
	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		List<String> sqls = getUpdateColumnSql(tableName, columnName, column);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		int i = 0;
		for (Column column : columns) {
			// Pairs each column with the old name at the same position, so columnNames must have
			// at least as many entries as columns.
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i++), column));
		}
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	/**
	 * The order of the statements matters. The key constraint is dropped first, then the column is
	 * renamed, then modified under its new name, and finally the key is re-added on that name. Old
	 * names are compared without regard to case, so "name" versus "NAME" produces no RENAME.
	 */
	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		List<String> sqls = new ArrayList<String>();
		// 如果主键列名称改变了,先删除原主键
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" DROP CONSTRAINT ").append("PK_").append(tableName);
			sqls.add(sqlBuilder.toString());
		}
		if (!columnName.equalsIgnoreCase(column.getName())) {
			StringBuffer modifyName = new StringBuffer("ALTER TABLE ").append(tableName);
			modifyName.append(" RENAME COLUMN ").append(columnName).append(" TO ").append(column.getName());
			sqls.add(modifyName.toString());
		}
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" MODIFY(").append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		// The default and NULL clause is added only when IsPk is exactly "N".
		if ("N".equals(column.getIsPk())) {
			setDefaultValue(column, sqlBuilder);
		}
		sqlBuilder.append(")");
		sqls.add(sqlBuilder.toString());

		if (StringUtil.isNotEmpty(column.getComment())) {
			String commentSql = StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS'", escapeSqlLiteral(column.getComment()), "'");
			sqls.add(commentSql);
		}

		// 如果主键列名称改变了,再创建主键
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			sqlBuilder.setLength(0);
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append("PK_").append(tableName)
					.append(" PRIMARY KEY (").append(column.getName()).append(")");
			sqls.add(sqlBuilder.toString());
		}
		// When the index flag changed, either a create-index or a drop-index statement is built.
		// The drop happens only when the column is not flagged as a foreign key ("N").
		if ("Y".equals(column.getIsIndexChange())) {
			sqlBuilder.setLength(0);
			if ("Y".equals(column.getIsIndex())) {
				sqlBuilder.append(indexOperator.createIndexSql(this.createIndexObject(column)));
			} else {
				if ("N".equals(column.getIsFk())) {
					sqlBuilder.append(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
				}
			}
			sqls.add(sqlBuilder.toString());
		}
		return sqls;
	}
	/**
	 * 计算字段默认值将column里的默认值组织成SQL.
	 * 
	 * @param column
	 * @param sqlBuilder
	 */
	@Override
	protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
		String columnName = column.getName();
		String defaultValue = column.getDefaultValue();
		if (logger.isDebugEnabled())
			logger.debug("column {} is null {} default value is \"{}\" format value is \"{}\".", new Object[] { columnName, column.getIsNull(), defaultValue, column.getFormat() });
		// Picks the default clause by column type: "number" and "int" use the bare value, "date"
		// and "datetime" go through TO_DATE, and all other types use a quoted string. A blank
		// default goes to handlerException instead.
		if (StringUtil.isBlank(defaultValue)) {
			handlerException(column, sqlBuilder);
		} else if ("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())) {
			setNumberDefaultValue(sqlBuilder, defaultValue);
		} else if ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) {
			setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
		} else {
			setOtherDefaultValue(sqlBuilder, defaultValue);
		}
		// The NULL or NOT NULL clause is written only when isUpdateNull is set. IsIsNull "N" gives
		// NOT NULL, and any other value gives NULL.
		if (column.isUpdateNull()) {
			if ("N".equals(column.getIsNull())) {
				sqlBuilder.append(" NOT NULL ");
			} else {
				sqlBuilder.append(" NULL ");
			}
		}
	}

	/**
	 * 新建外键.
	 * 
	 * @param pkTableName
	 * @param fkTableName
	 * @param pkField
	 * @param fkField
	 */
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		// Removes the first "W_" found anywhere in the name, ignoring case. "W_ORDER" gives the
		// constraint fk_ORDER, and "ROW_DATA" gives fk_RODATA. Deleting a referenced row cascades
		// to the rows that point to it.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
		String sql = StringUtil.build(" ALTER TABLE ", fkTableName, " ADD CONSTRAINT fk_", shortTableName, " FOREIGN KEY (",
                fkField, ") REFERENCES ", pkTableName, " (", pkField, ") ON DELETE CASCADE");
		this.execute(sql);
	}

	public void dropForeignKey(String tableName, String keyName) {
		String sql = StringUtil.build("ALTER   TABLE   ", tableName, "   DROP   CONSTRAINT  ", keyName);
		this.execute(sql);
	}
}
