package com.lc.ibps.api.base.query;

/**
 * 查询条件树的节点：字段条件或条件组。
 */
public interface WhereClause {
	/**
	 * 与前一个节点的连接关系
	 */
	FieldRelation getRelation();

	/**
	 * 条件SQL，参数为MyBatis的 #{param} 占位符
	 */
	String getSql();
}
