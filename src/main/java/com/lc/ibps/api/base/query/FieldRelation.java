/*
 * Joins a clause to the clause before it. DefaultFieldLogic writes the constant's name into the
 * SQL.
 */
package com.lc.ibps.api.base.query;

/**
 * 条件之间的连接关系。
 */
public enum FieldRelation {
	AND, OR
}
