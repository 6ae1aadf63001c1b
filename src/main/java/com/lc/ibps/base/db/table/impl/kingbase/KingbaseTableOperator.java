/*
 * Generates and runs Kingbase DDL for tables, columns, comments and foreign keys. Each operation
 * builds statement strings, escapes free text with quoteText, and passes them to execute or
 * batchUpdate, so the statements for one change go out together in a fixed order. Column types
 * come from getTableMeta, default values from the base class's setDefaultValue calling the
 * setXxxDefaultValue overrides here, and index DDL from indexOperator.
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 人大金仓数据库表操作。
 */
public class KingbaseTableOperator extends BaseTableOperator{
	public KingbaseTableOperator(){
	}
	
	@Override
	public String getDbType() {
		return "kingbase";
	}
	
	/**
	 * Doubles single quotes so comments and defaults fit inside a quoted SQL literal, e.g. it's
	 * becomes it''s; null is returned as null.
	 */
	private static String quoteText(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();
		StringBuilder sqlBuilder = new StringBuilder();
		//主键字段。
		StringBuilder pkColumn = new StringBuilder();
		List<String> sqls = new ArrayList<String>();
		List<String> partSqls = new ArrayList<String>();
		// Comment statements are collected separately and queued after CREATE TABLE, because they
		// need the table to exist.
		if(table.getComment()!=null && table.getComment().length() >0){
			partSqls.add(StringUtil.build("COMMENT ON TABLE ", table.getName(), " IS ","'", quoteText(table.getComment()), "'\n" ));
		}
		sqlBuilder.append("CREATE TABLE ").append( table.getName() ).append( " (\n" );
		for(int i=0;i<columnList.size();i++){
			Column column=columnList.get(i);
			sqlBuilder.append("    ").append(column.getName()).append("    ");
			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");
			// Key columns get no default value. Their names join one composite key, e.g. ID and
			// ORG give PRIMARY KEY (ID,ORG).
			if("Y".equals(column.getIsPk())){
				if(pkColumn.length()==0){
					pkColumn.append(column.getName());
				}else{
					pkColumn.append(",").append(column.getName());
				}
			}else{		
				setDefaultValue(column,sqlBuilder);
			}
			if(column.getComment()!=null && column.getComment().length() >0){
				String comment=StringUtil.build("COMMENT ON COLUMN ",table.getName(),".",column.getName()," IS '",quoteText(column.getComment()),"'\n");
				partSqls.add(comment);
			}
			// Every column ends with a comma. A following key constraint consumes it; otherwise
			// the last one is cut below.
			sqlBuilder.append(",");
		}
		//拼装主键字段。
		if(pkColumn.length()!=0){
			sqlBuilder.append("    CONSTRAINT PK_").append(table.getName())
				.append(" PRIMARY KEY (").append(pkColumn).append(")");
		}else{
			//去掉最后一个逗号。
			sqlBuilder.setLength(sqlBuilder.length()-1);
		}
		sqlBuilder.append("\n)");
		
		sqls.add(sqlBuilder.toString());
		sqls.addAll(partSqls);
		// The table and its comments go in one batch; indexes are created afterwards, one column
		// at a time.
		batchUpdate(sqls.toArray(new String[sqls.size()]));
		//创建索引
		
		for(int i=0;i<columnList.size();i++){
			Column column=columnList.get(i);
			// Key columns are skipped. Any other column flagged as foreign key or index gets its
			// own index.
			if("Y".equals( column.getIsPk() ))continue;
			if(  "Y".equals( column.getIsFk() )|| "Y".equals(column.getIsIndex() )) {
				createIndex(column);
			}
		}
	}

	/**
	 *设置数字类型默认值。
	 *@param sqlBuilder
	 *@param defaultValue
	 */
	@Override
	protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		// Numeric defaults are inserted unquoted, e.g. 0 becomes DEFAULT (0).
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append(defaultValue);
		sqlBuilder.append(")");
	}
	
	/**
	 * 设置日期默认值。
	 * @param sqlBuilder
	 * @param defaultValue
	 * @param format
	 * @param quotes
	 */
	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder,String defaultValue,String format,boolean quotes){
		sqlBuilder.append(" DEFAULT (");
		// Value and format are both escaped into a TO_DATE call, giving DEFAULT
		// (TO_DATE('value','format')).
		sqlBuilder.append("TO_DATE('").append(quoteText(defaultValue)).append("','").append(quoteText(format)).append("')");
		sqlBuilder.append(")");
	}
	
	/**
	 * 设置其它默认值。
	 * @param sqlBuilder
	 * @param defaultValue
	 */
	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder,String defaultValue){
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append("'");
		// Other defaults are always quoted, e.g. abc becomes DEFAULT ('abc').
		sqlBuilder.append(quoteText(defaultValue));
		sqlBuilder.append("'");
		sqlBuilder.append(") ");
	}

	
	public void dropTable(String tableName) throws SQLException {
		// A missing table makes this a no-op instead of a failed DROP.
		boolean isExist = getTableMeta().isTableExist(tableName);
		if(!isExist){
			return;
		}
		String sql = StringUtil.build("DROP TABLE ", tableName );
		execute(sql);
	}

	public void updateTableComment(String tableName, String comment)
			throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("COMMENT ON TABLE ").append(tableName).append(" IS ").append("'").append(quoteText(comment)).append("'");
		execute(sb.toString());
	}

	public void addColumn(String tableName, Column column) throws SQLException {
		List<String> sqls = getAddColumnSql(tableName, column);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}
	
	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException{
		List<String> sqls = new ArrayList<String>();
		for(Column column : columns){
			sqls.addAll(getAddColumnSql(tableName, column));
		}
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}
	
	/**
	 * 获取创建列的语句
	 * 
	 * @param tableName
	 * @param column
	 * @return
	 */
	private List<String> getAddColumnSql(String tableName, Column column) {
		List<String> sqls = new ArrayList<String>();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ADD ");
		sqlBuilder.append(column.getName()).append(" ");
		// Type, default and, when isNull is N, NOT NULL all go into the one ALTER TABLE ADD
		// statement.
		sqlBuilder.append(getTableMeta().getColumnType(column));
		// 默认值。
		setDefaultValue(column, sqlBuilder);
		
		if("N".equals(column.getIsNull())){
			sqlBuilder.append(" NOT NULL ");
		}
		sqlBuilder.append("\n");
		sqls.add(sqlBuilder.toString());

		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS ", "'", quoteText(column.getComment()), "'"));
		}
		// Only the index flag adds an index here; a foreign-key flag alone does not, unlike in
		// createTable.
		if ("Y".equals(column.getIsIndex())) {
			Index idx = this.createIndexObject(column);
			sqls.add(indexOperator.createIndexSql(idx));
		}
		return sqls;
	}

	public void updateColumn(String tableName, String columnName, Column column)
			throws SQLException {
		List<String> sqls = getUpdateColumnSql(tableName, columnName, column);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}
	
	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		int i = 0;
		for(Column column : columns){
			// Names pair with columns by position, so columnNames needs at least as many entries
			// as columns.
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i++), column));
		}
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}
	
	/**
	 * 获取更新列的语句
	 * 
	 * @param tableName
	 * @param columnName
	 * @param column
	 * @return
	 */
	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		// Statements run in this order: drop key constraint, rename, change type, default or
		// nullability, comment, re-add key, index. The rename comes early, so every later
		// statement uses the new name.
		List<String> sqls = new ArrayList<String>();
		// 删除主键约束。
		if("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())){
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" DROP CONSTRAINT ").append("PK_").append(tableName);
			sqls.add(sqlBuilder.toString());
		}
		//字段名改变。
		if(!columnName.equalsIgnoreCase(column.getName())){
			StringBuffer modifyName = new StringBuffer("ALTER TABLE ").append(tableName);
			modifyName.append(" RENAME COLUMN ").append(columnName).append(" TO ").append(column.getName());
			sqls.add(modifyName.toString());
		}
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ALTER ").append(column.getName()).append(" TYPE ");
		// Every "NULL" substring is removed from the type text before it is used in ALTER ...
		// TYPE; nullability is set by the next statement.
		sqlBuilder.append(getTableMeta().getColumnType(column).replace("NULL", ""));
		sqls.add(sqlBuilder.toString());
		
		// 更改默认值。
		StringBuilder defaultSqlBuilder = new StringBuilder();
		defaultSqlBuilder.append("ALTER TABLE ").append(tableName);
		defaultSqlBuilder.append(" ALTER ").append(column.getName());
		// A non-empty default is set as a quoted literal whatever the column type. With no
		// default, number and date columns drop their default. Other columns get SET NOT NULL when
		// isNull is N, or SET DEFAULT NULL otherwise.
		if (StringUtil.isNotEmpty(column.getDefaultValue())) {
			defaultSqlBuilder.append(" SET DEFAULT '").append(quoteText(column.getDefaultValue())).append("' ");
		} else if("N".equals(column.getIsNull())) {
			if(column.getColumnType().equals("number") || column.getColumnType().equals("date")){
				defaultSqlBuilder.append(" DROP DEFAULT ");
			}else{
				defaultSqlBuilder.append(" SET NOT NULL ");
			}
		} else {
			if(column.getColumnType().equals("number") || column.getColumnType().equals("date")){
				defaultSqlBuilder.append(" DROP DEFAULT ");
			}else{
				defaultSqlBuilder.append(" SET DEFAULT NULL ");
			}
		}
		sqls.add(defaultSqlBuilder.toString());

		// 更改字段注释。
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS ", "'", quoteText(column.getComment()), "'"));
		}
		
		//更新主键，字段此时已改为新名称。
		if("Y".equals(column.getIsPk()) && "Y".equals( column.getIsPkChange())){
			// The builder is reused, since its earlier text was already copied into the list by
			// toString.
			sqlBuilder.setLength(0);
			// The new primary key covers only this column.
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append("PK_").append(tableName)
				.append(" PRIMARY KEY (").append(column.getName()).append(")");
			sqls.add( sqlBuilder.toString() );
		}
		
		//更新索引。
		if("Y".equals(column.getIsIndexChange())){
			sqlBuilder.setLength(0);
			// A set index flag creates an index, and a cleared one drops it unless the column is a
			// foreign key. If neither applies, an empty string is still added.
			if("Y".equals(column.getIsIndex())) {
				sqlBuilder.append( this.indexOperator.createIndexSql( createIndexObject( column ) ) );
			}else if("N".equals(column.getIsFk())){
				// This uses column.getTableName() and createIndexName, not the tableName
				// parameter.
				sqlBuilder.append(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}
			sqls.add( sqlBuilder.toString() );
		}
		
		return sqls;
	}

	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		// Removes the first W_ found anywhere in the name, ignoring case, so W_ORDER gives the
		// constraint fk_ORDER.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
		// ON DELETE CASCADE deletes referencing rows when the referenced row is deleted.
		String sql = StringUtil.build(" ALTER TABLE ", fkTableName,
				" ADD CONSTRAINT fk_", shortTableName, " FOREIGN KEY (", fkField,
				") REFERENCES ", pkTableName, " (", pkField, ") ON DELETE CASCADE");
		execute(sql);
	}
	
	public void dropForeignKey(String tableName, String keyName) {
		String sql = StringUtil.build("ALTER   TABLE   ", tableName, "   DROP   CONSTRAINT  ", keyName);
		execute(sql);
	}
}
