/*
 * Builds the SQL of a condition group from its children. Each child is joined by its own relation,
 * and nested groups are put in parentheses.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.WhereClause;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件组：各条件的SQL按各自的连接关系拼接，嵌套的组加括号。
 */
public class DefaultFieldLogic implements FieldLogic {
	/**
	 * The same mutable list is returned by getWhereClauses, so callers build the group by adding
	 * to it.
	 */
	private final List<WhereClause> whereClauses = new ArrayList<WhereClause>();

	@Override
	public List<WhereClause> getWhereClauses() {
		return whereClauses;
	}

	@Override
	public FieldRelation getRelation() {
		// A group always joins its predecessor with AND.
		return FieldRelation.AND;
	}

	@Override
	public String getSql() {
		StringBuilder sql = new StringBuilder();
		for (WhereClause clause : whereClauses) {
			String clauseSql = clause.getSql();
			if (StringUtil.isBlank(clauseSql)) {
				// Blank children are skipped, so they leave no dangling AND or OR.
				continue;
			}
			if (sql.length() > 0) {
				// The relation of the first clause written is never used. Take a = #{a}, then b >
				// #{b} with OR, then a group holding c LIKE #{c}: the result is "a = #{a} OR b >
				// #{b} AND (c LIKE #{c})".
				sql.append(' ').append(clause.getRelation()).append(' ');
			}
			sql.append(clause instanceof FieldLogic ? StringUtil.build("(", clauseSql, ")") : clauseSql);
		}
		return sql.toString();
	}
}
