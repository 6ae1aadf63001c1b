/*
 * One field condition that renders as "field op #{name}", or as "field IS NULL" or "field IS NOT
 * NULL" with no placeholder.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 字段条件：field op #{param}。参数名取param第一个点之后的部分，与 DefaultQueryFilter.getParams() 的键一致。
 */
public class DefaultQueryField implements QueryField {
	private final String field;
	private final String param;
	private final QueryOP compare;
	private final Object value;
	/**
	 * Stored and exposed, but getSql and getValue never read it.
	 */
	private final Object realValue;
	private final FieldRelation relation;

	public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue) {
		this(field, param, compare, value, realValue, FieldRelation.AND);
	}

	public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, FieldRelation fieldRelation) {
		this.field = field;
		this.param = param;
		this.compare = compare;
		this.value = value;
		this.realValue = realValue;
		// A null relation becomes AND.
		this.relation = fieldRelation == null ? FieldRelation.AND : fieldRelation;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public QueryOP getCompare() {
		return compare;
	}

	/**
	 * LIKE 条件的值两侧加 %
	 */
	@Override
	public Object getValue() {
		if (QueryOP.LIKE.equals(compare) && value != null) {
			// For example, "abc" becomes "%abc%". Other operators return the value as it is.
			return StringUtil.build("%", value, "%");
		}
		return value;
	}

	public Object getRealValue() {
		return realValue;
	}

	@Override
	public FieldRelation getRelation() {
		return relation;
	}

	@Override
	public String getSql() {
		if (QueryOP.IS_NULL.equals(compare) || QueryOP.NOTNULL.equals(compare)) {
			// The null checks take no value, so no placeholder is written.
			return StringUtil.build(field, " ", compare.op());
		}
		// indexOf returns -1 when there is no dot, so substring(0) keeps the whole name. "Q.name"
		// gives "#{name}", and "a.b.c" gives "#{b.c}". The field is written verbatim.
		return StringUtil.build(field, " ", compare.op(), " #{", param.substring(param.indexOf('.') + 1), "}");
	}
}
