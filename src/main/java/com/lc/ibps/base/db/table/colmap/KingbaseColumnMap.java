/*
 * Maps one row of Kingbase column metadata to a Column through Spring JDBC's RowMapper callback,
 * once per row. Each row supplies the name, table, nullability, type, size, constraint kind and
 * description. The index rows passed to the constructor are kept and searched for every mapped row
 * to set the index flag. The database type name then picks the column type and its lengths.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.impl.kingbase.KingbaseTableMeta;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class KingbaseColumnMap implements RowMapper<Column>{
	/**
	 * Index rows, each read for TABLE_NAME and COLUMN_NAME keys; an empty list marks no column as
	 * indexed.
	 */
	private List<Map> idxMaps ;

	public KingbaseColumnMap(List<Map> idxMaps) {
		this.idxMaps = idxMaps ;
	}

	@Override
	public Column mapRow(ResultSet rs, int row) throws SQLException {
		Column column = new DefaultColumn();
		String name = rs.getString("COLUMN_NAME").toUpperCase();
		String isNullable = rs.getString("IS_NULLABLE");
		String dataType = rs.getString("UDT_NAME");
		String length = rs.getString("LENGTH");
		String precisions = rs.getString("PRECISIONS");
		String scale = rs.getString("SCALE");
		String contype = rs.getString("CONTYPE");
		String columnComment = rs.getString("DESCRIPTION");
		String tableName = rs.getString("TABLE_NAME").toUpperCase();
		
		columnComment = KingbaseTableMeta.getComments(columnComment,name);
		
		int iLength=0;
		try{
			// A non-numeric length falls back to 0 instead of failing the row.
			iLength = StringUtil.isEmpty(length)?0:Integer.parseInt(length) ;
		}catch(NumberFormatException e){
			
		}

		int iPrecisions = StringUtil.isEmpty(precisions)?0:Integer.parseInt(precisions) ;
		int iScale = StringUtil.isEmpty(scale)?0:Integer.parseInt(scale) ;

		column.setName(name);
		column.setTableName(tableName);
		column.setComment(columnComment);
		// A CONTYPE of "p" marks a primary key and "f" a foreign key; any other or blank value
		// sets both flags to N.
		column.setIsPk(StringUtil.isNotBlank(contype)&&"p".equalsIgnoreCase(contype)?"Y":"N");
		column.setIsFk(StringUtil.isNotBlank(contype)&&"f".equalsIgnoreCase(contype)?"Y":"N");
		// Only "yes", in any case, counts as nullable.
		column.setIsNull("yes".equalsIgnoreCase(isNullable)?"Y":"N");
		column.setIsIndex("N");

		setIdx(column);

		setType(dataType, iLength, iPrecisions, iScale, column);
		return column;
	}

	/**
	 * 数据库中获取的字段是否包含索引
	 * @param columnModel
	 */
	private void setIdx(Column columnModel) {
		if(BeanUtils.isEmpty(idxMaps)) {
			return ;
		}
		for(Map map : idxMaps) {
			if(BeanUtils.isEmpty(map)) {
				continue ;
			}
			String tname = map.get("TABLE_NAME").toString() ;
			String cname = map.get("COLUMN_NAME").toString() ;
			// The first entry matching both table and column names, ignoring case, sets the flag
			// and stops the search.
			if(tname.equalsIgnoreCase(columnModel.getTableName()) && cname.equalsIgnoreCase(columnModel.getName())) {
				columnModel.setIsIndex("Y");
				return ;
			}
		}
		columnModel.setIsIndex("N");
	}

	/**
	 * A type matching no branch leaves the column type unset. The type name is matched without case.
	 */
	private void setType(String dbtype, int length, int precision, int scale,
			Column columnModel) {
		// Upper-casing lets the startsWith and endsWith checks below match their upper-case
		// literals.
		dbtype = dbtype.toUpperCase();
		if (dbtype.equalsIgnoreCase("int")||dbtype.equalsIgnoreCase("number")
				||dbtype.equalsIgnoreCase("numeric")
				||dbtype.equalsIgnoreCase("int2")
				||dbtype.equalsIgnoreCase("int4")
				||dbtype.equalsIgnoreCase("int8")) {// number/int
			columnModel.setColumnType("number");
			// The integer part is precision minus scale, so precision 10 with scale 2 gives 8
			// integer and 2 decimal digits.
			columnModel.setIntLen(precision - scale);
			columnModel.setDecimalLen(scale);
		} else if (dbtype.equalsIgnoreCase("varchar")||dbtype.equalsIgnoreCase("char")||dbtype.equalsIgnoreCase("BPCHAR")) {// varchar/char
			columnModel.setColumnType("varchar");
			columnModel.setCharLen(length);
		} else if (dbtype.startsWith("DATE")) {
			columnModel.setColumnType("date");
		} else if (dbtype.startsWith("TIMESTAMP")) {
			columnModel.setColumnType("timestamp");
		} else if (dbtype.endsWith("TEXT")||dbtype.endsWith("CLOB") || dbtype.endsWith("BLOB")) {// clob/blob
			columnModel.setColumnType("CLOB");
			columnModel.setCharLen(0);
		}
	}
}
