/*
 * Maps a PostgreSQL column-metadata row to a DefaultColumn. mapRow fills the name, the comment and
 * the Y/N flags, then passes the lower-cased data type to setType. Subclasses override setType to
 * read other databases' type names from the same result columns.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 读取PostgreSQL字段元数据行（table_name, column_name, data_type, length, precisions, scale, column_comment,
 * is_nullable, is_pk, is_fk, is_idx）。
 */
public class PostgreSQLColumnMap implements RowMapper<Column> {

	@Override
	public Column mapRow(ResultSet rs, int row) throws SQLException {
		DefaultColumn column = new DefaultColumn();
		String name = rs.getString("column_name");
		String comment = rs.getString("column_comment");
		column.setName(name);
		column.setTableName(rs.getString("table_name"));
		// A blank comment falls back to the column name.
		column.setComment(StringUtil.isBlank(comment) ? name : comment);
		// information_schema reports YES or NO; every value other than YES becomes N.
		column.setIsNull("YES".equalsIgnoreCase(rs.getString("is_nullable")) ? "Y" : "N");
		// The key and index flags are counts: any positive value marks Y, and SQL NULL reads as 0.
		column.setIsPk(rs.getInt("is_pk") > 0 ? "Y" : "N");
		column.setIsFk(rs.getInt("is_fk") > 0 ? "Y" : "N");
		column.setIsIndex(rs.getInt("is_idx") > 0 ? "Y" : "N");

		setType(column, rs.getString("data_type").toLowerCase(), rs);
		return column;
	}

	/**
	 * 按数据库的类型名设置字段类型及长度
	 */
	protected void setType(DefaultColumn column, String dataType, ResultSet rs) throws SQLException {
		int precision = rs.getInt("precisions");
		int scale = rs.getInt("scale");
		// matches requires the whole name, so only int2, int4 and int8 match here.
		if (dataType.matches("int[248]")) {
			// 整数类型的numeric_precision是二进制位数（16、32、64），换成有符号整数最多的十进制位数（5、10、19）
			column.setColumnType("number");
			// For precision 32, Long.MAX_VALUE >> 32 is 2147483647, and its 10 digits become
			// intLen.
			column.setIntLen(String.valueOf(Long.MAX_VALUE >> (64 - precision)).length());
		} else if (dataType.startsWith("float") || "numeric".equals(dataType)) {
			column.setColumnType("number");
			column.setIntLen(precision - scale);
			column.setDecimalLen(scale);
		} else if ("date".equals(dataType) || dataType.startsWith("timestamp") || dataType.startsWith("time")) {
			column.setColumnType("date");
			column.setRealDate("date".equals(dataType));
		} else if ("text".equals(dataType)) {
			column.setColumnType("clob");
		} else {
			column.setColumnType("varchar");
			// varchar, char and every other type take the length column as the character length.
			column.setCharLen(rs.getInt("length"));
		}
	}
}
