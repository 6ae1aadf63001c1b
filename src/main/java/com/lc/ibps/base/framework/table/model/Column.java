/*
 * Contract for one column's definition used by metadata and DDL code: name, owning table, comment,
 * type, lengths, default and format, plus Y/N key, index and nullability flags.
 */
package com.lc.ibps.base.framework.table.model;

/**
 * 字段。标志字段取 "Y"/"N"；columnType 取 varchar、number、int、date、clob 等。
 */
public interface Column {
	String getName();

	void setName(String name);

	String getTableName();

	void setTableName(String tableName);

	String getComment();

	void setComment(String comment);

	String getColumnType();

	void setColumnType(String columnType);

	int getCharLen();

	void setCharLen(int charLen);

	/**
	 * In the MySQL mapping, DECIMAL precision is intLen plus decimalLen.
	 */
	int getIntLen();

	void setIntLen(int intLen);

	int getDecimalLen();

	void setDecimalLen(int decimalLen);

	String getDefaultValue();

	String getFormat();

	String getIsNull();

	void setIsNull(String isNull);

	String getIsPk();

	void setIsPk(String isPk);

	String getIsFk();

	void setIsFk(String isFk);

	String getIsIndex();

	void setIsIndex(String isIndex);

	/**
	 * The change flags, default value and format have getters only here; setters exist only on
	 * implementations.
	 */
	String getIsPkChange();

	String getIsIndexChange();

	/**
	 * 是否纯日期类型（如Oracle的DATE）
	 */
	boolean isRealDate();

	/**
	 * 修改字段时是否同时修改可空性
	 */
	boolean isUpdateNull();
}
