/*
 * A clause node that holds child clauses, which can be groups themselves, so conditions form a
 * tree.
 */
package com.lc.ibps.api.base.query;

import java.util.List;

/**
 * 条件组。
 */
public interface FieldLogic extends WhereClause {
	List<WhereClause> getWhereClauses();
}
