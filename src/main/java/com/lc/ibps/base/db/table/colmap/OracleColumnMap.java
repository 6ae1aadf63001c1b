/*
 * Turns one Oracle column-metadata row into a DefaultColumn. The flags become Y/N strings, and the
 * type name is folded into number, date, clob or varchar with the matching lengths.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 读取Oracle字段元数据行（TABLE_NAME, NAME, TYPENAME, LENGTH, PRECISION, SCALE, NULLABLE, DESCRIPTION,
 * IS_PK, IS_FK, IS_IDX）。
 */
public class OracleColumnMap implements RowMapper<Column> {

	@Override
	public Column mapRow(ResultSet rs, int row) throws SQLException {
		DefaultColumn column = new DefaultColumn();
		column.setName(rs.getString("NAME"));
		column.setTableName(rs.getString("TABLE_NAME"));
		column.setComment(rs.getString("DESCRIPTION"));
		// Only Y, in any case, is nullable; null or any other value gives N.
		column.setIsNull("Y".equalsIgnoreCase(rs.getString("NULLABLE")) ? "Y" : "N");
		// The key and index flags are counts: any positive value marks Y, and SQL NULL reads as 0.
		column.setIsPk(rs.getInt("IS_PK") > 0 ? "Y" : "N");
		column.setIsFk(rs.getInt("IS_FK") > 0 ? "Y" : "N");
		column.setIsIndex(rs.getInt("IS_IDX") > 0 ? "Y" : "N");

		// Upper-cased so that the matching below ignores case.
		String typeName = rs.getString("TYPENAME").toUpperCase();
		int precision = rs.getInt("PRECISION");
		int scale = rs.getInt("SCALE");
		if ("NUMBER".equals(typeName) || "INTEGER".equals(typeName) || "FLOAT".equals(typeName) || "DECIMAL".equals(typeName)) {
			column.setColumnType("number");
			// For example, NUMBER(10,2) gives intLen 8 and decimalLen 2. A missing precision reads
			// as 0 from getInt.
			column.setIntLen(precision - scale);
			column.setDecimalLen(scale);
		} else if ("DATE".equals(typeName) || typeName.startsWith("TIMESTAMP")) {
			column.setColumnType("date");
			column.setRealDate("DATE".equals(typeName));
		} else if (typeName.endsWith("LOB") || "LONG".equals(typeName)) {
			column.setColumnType("clob");
		} else {
			column.setColumnType("varchar");
			// Every other type, such as VARCHAR2 or CHAR, keeps its LENGTH as the character
			// length.
			column.setCharLen(rs.getInt("LENGTH"));
		}
		return column;
	}
}
