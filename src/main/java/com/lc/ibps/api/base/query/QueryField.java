/*
 * A leaf condition on one field: the column, the parameter name, the comparison and the bound
 * value.
 */
package com.lc.ibps.api.base.query;

/**
 * 字段条件。
 */
public interface QueryField extends WhereClause {
	String getField();

	String getParam();

	QueryOP getCompare();

	Object getValue();
}
