/*
 * Checks how the query filter builds SQL and parameters. A repeated field name gets its own
 * generated parameter name, and LIKE values are wrapped in %. Raw params override filter values.
 * Nested groups render in parentheses, and a condition can be removed by name regardless of case.
 */
package com.lc.ibps.base.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryOP;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DefaultQueryFilterTest {

	@Test
	void repeatedNamesGetOwnParametersAndRawParamsOverride() {
		DefaultQueryFilter filter = new DefaultQueryFilter();
		filter.addFilterWithRealValue("name", "a", "a", QueryOP.EQUAL);
		filter.addFilterWithRealValue("name", "b", "b", QueryOP.LIKE);
		// The second clause for name is renamed with a name_query_ prefix so that its value does
		// not overwrite the first one's #{name}.
		String renamed = ((DefaultQueryField) filter.getFieldLogic().getWhereClauses().get(1)).getParam();
		assertTrue(renamed.startsWith("name_query_"));
		assertEquals("name = #{name} AND name LIKE #{" + renamed + "}", filter.getFieldLogic().getSql());

		Map<String, Object> params = filter.getParams();
		assertEquals("a", params.get("name"));
		// LIKE adds % on both sides: b becomes %b%.
		assertEquals("%b%", params.get(renamed));

		filter.addParamsFilter("name", "raw");
		// A raw param under the same key replaces the filter's value a.
		assertEquals("raw", filter.getParams().get("name"));
	}

	@Test
	void conditionTreeSqlAndRemovalInNestedGroups() {
		DefaultQueryFilter filter = new DefaultQueryFilter();
		assertFalse(filter.hasFilter());
		filter.addFilterWithRealValue("t.status", "t.status", 1, 1, QueryOP.EQUAL);
		DefaultFieldLogic group = new DefaultFieldLogic();
		group.getWhereClauses().add(new DefaultQueryField("age", "age", QueryOP.GREAT, 18, 18));
		group.getWhereClauses().add(new DefaultQueryField("deleted", "deleted", QueryOP.IS_NULL, null, null, FieldRelation.OR));
		filter.addGroup(group);
		assertTrue(filter.hasFilter());
		// The column t.status binds as #{status}, so the table alias is dropped from the parameter
		// name.
		assertEquals("t.status = #{status} AND (age > #{age} OR deleted IS NULL)", filter.getFieldLogic().getSql());
		// deleted IS NULL takes no value, so only status and age are parameters.
		assertEquals(2, filter.getParams().size());

		filter.removeFilter("AGE");
		// Removing age leaves its group with only the OR clause, still in brackets, and also drops
		// age's parameter.
		assertEquals("t.status = #{status} AND (deleted IS NULL)", filter.getFieldLogic().getSql());
		assertFalse(filter.getParams().containsKey("age"));
	}
}
