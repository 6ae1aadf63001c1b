/*
 * Maps a MySQL column-metadata row by reusing PostgreSQLColumnMap.mapRow and replacing only the
 * type decoding.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.db.table.model.DefaultColumn;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 读取MySQL字段元数据行，行的列与 PostgreSQLColumnMap 相同，类型名为MySQL的。
 */
public class MySQLColumnMap extends PostgreSQLColumnMap {

	@Override
	protected void setType(DefaultColumn column, String dataType, ResultSet rs) throws SQLException {
		int precision = rs.getInt("precisions");
		int scale = rs.getInt("scale");
		// Every name ending in int, such as tinyint or bigint, is treated as an integer.
		if (dataType.endsWith("int")) {
			column.setColumnType("int");
			// NUMERIC_PRECISION是该整数类型最大值的位数（INT为10），少一位的数都能存下，与MySQLTableMeta.getColumnType的划分一致
			column.setIntLen(precision - 1);
		} else if ("decimal".equals(dataType) || "float".equals(dataType) || "double".equals(dataType)) {
			column.setColumnType("number");
			// For example, decimal(10,2) gives intLen 8 and decimalLen 2.
			column.setIntLen(precision - scale);
			column.setDecimalLen(scale);
		} else if ("date".equals(dataType) || "datetime".equals(dataType) || "timestamp".equals(dataType)) {
			column.setColumnType("date");
			// Only date counts as a real date; datetime and timestamp carry a time part.
			column.setRealDate("date".equals(dataType));
		} else if (dataType.endsWith("text")) {
			column.setColumnType("clob");
		} else {
			column.setColumnType("varchar");
			// All other types, such as char or blob, fall to varchar with the length column.
			column.setCharLen(rs.getInt("length"));
		}
	}
}
