/*
 * Shared cases for the MyBatis provider's raw SQL support, run by a subclass per database against
 * a sql_item table recreated before each test. They cover every execute form with positional ? or
 * named #{} parameters and one Spring transaction spanning both kinds. They also cover plain,
 * paged and custom-paged queries, and queries that combine a query filter's conditions, group,
 * sort and extra params with the caller's SQL and params. The static helpers build named-parameter
 * rows and flatten result maps into id lists or whole-row strings for comparison.
 */
package com.lc.ibps.base.db.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The raw SQL jobs of the mybatisTemplateProvider bean, run by a subclass per database.
 */
abstract class MybatisTemplateProviderCases {
	/**
	 * The column list ends with VALUES so that positional or named value tuples can be appended.
	 */
	static final String INSERT = "INSERT INTO sql_item (id_, name_, age_, memo_) VALUES ";
	static final String NAMED_INSERT = INSERT + "(#{id}, #{name}, #{age}, #{memo})";

	@Autowired
	MybatisTemplateProvider provider;
	@Autowired
	PlatformTransactionManager transactionManager;

	@BeforeEach
	void createTable() {
		// Drops first so a table left behind by a failed run does not block the create.
		provider.execute("DROP TABLE IF EXISTS sql_item");
		provider.execute("CREATE TABLE sql_item (id_ VARCHAR(20) PRIMARY KEY, name_ VARCHAR(50), age_ INT, memo_ VARCHAR(50))");
	}

	@AfterEach
	void dropTable() {
		provider.execute("DROP TABLE sql_item");
	}

	@Test
	void executeEveryForm() {
		// A single row with positional parameters, where the null memo binds as SQL NULL.
		provider.execute(INSERT + "(?, ?, ?, ?)", new Object[] { "a1", "ann", 20, null });
		// A list of arrays runs the same statement once per row.
		provider.execute(INSERT + "(?, ?, ?, ?)", Arrays.asList(new Object[] { "a2", "bob", 30, "x" }, new Object[] { "a3", "cid", 40, null }));
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		sqls.put(INSERT + "(?, ?, ?, ?)", Collections.singletonList(new Object[] { "a4", "dan", 50, null }));
		sqls.put("UPDATE sql_item SET age_ = age_ + 1 WHERE id_ = ?", Arrays.asList(new Object[] { "a1" }, new Object[] { "a4" }));
		// Each statement runs once for each of its rows; a4 has to be inserted before the update
		// reaches it, and the dump's 51 shows that it was.
		provider.execute(sqls);
		// Named form: #{id}, #{name}, #{age} and #{memo} are filled from the keys that row builds.
		provider.executeOfMap(NAMED_INSERT, row("b1", "eve", 60, null));
		provider.executeOfMaps(NAMED_INSERT, Arrays.asList(row("b2", "fay", 70, "y"), row("b3", "gus", 80, null)));
		// The update sets b1's memo to m and b2's from y to null, because a null map value binds
		// as NULL.
		provider.executeOfMaps(Collections.singletonMap("UPDATE sql_item SET memo_ = #{memo} WHERE id_ = #{id}", Arrays.asList(row("b1", null, null, "m"), row("b2", null, null, null))));
		assertEquals(Arrays.asList("a1 ann 21 null", "a2 bob 30 x", "a3 cid 40 null", "a4 dan 51 null", "b1 eve 60 m", "b2 fay 70 null", "b3 gus 80 null"),
				dump(provider.query("SELECT * FROM sql_item ORDER BY id_")));

		// MyBatis and Object[] statements join one Spring transaction, see each other and roll back together
		try {
			// Both delete forms run in this transaction and each sees the other's effect: 7 rows,
			// then 6, then 5.
			new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
				provider.executeOfMap("DELETE FROM sql_item WHERE id_ = #{id}", row("a1", null, null, null));
				assertEquals(6, provider.query("SELECT id_ FROM sql_item").size());
				provider.execute("DELETE FROM sql_item WHERE id_ = ?", new Object[] { "a2" });
				assertEquals(5, provider.query("SELECT id_ FROM sql_item").size());
				throw new IllegalStateException("roll back");
			});
		} catch (IllegalStateException e) {
			// The exception rolled back both deletes, so all 7 rows are back.
			assertEquals(7, provider.query("SELECT id_ FROM sql_item").size());
		}
	}

	@Test
	void queryPlainPagedWithParamsAndCustomPage() {
		insertFive();
		assertEquals(Arrays.asList("a1 ann 20 null"), dump(provider.query("SELECT * FROM sql_item WHERE id_ = 'a1'")));
		// DefaultPage(2, 2) is page 2 with 2 rows per page, which is rows 3 and 4 of the five: a3
		// and a4.
		PageList<?> page = (PageList<?>) provider.query("SELECT id_ FROM sql_item ORDER BY id_", new DefaultPage(2, 2));
		assertEquals(Arrays.asList("a3", "a4"), ids(page));
		// Page, limit and total, where the total counts all five rows rather than just this page.
		assertEquals("2 2 5", result(page));
		// Positional values bind in order, and age 30 with name anna matches only a2.
		assertEquals(Arrays.asList("a2"), ids(provider.query("SELECT id_ FROM sql_item WHERE age_ = ? AND name_ = ?", new Object[] { 30, "anna" })));

		Map<String, Object> min = Collections.singletonMap("min", 20);
		// The count SQL uses the same #{min}: ages above 20 leave a2 to a5, four rows, and page 2
		// of size 2 is a4 and a5.
		PageList<?> cus = provider.queryByCusPage("SELECT id_ FROM sql_item WHERE age_ > #{min} ORDER BY id_", "SELECT count(*) FROM sql_item WHERE age_ > #{min}", min, 2, 2);
		assertEquals(Arrays.asList("a4", "a5"), ids(cus));
		assertEquals("2 2 4", result(cus));
	}

	@Test
	void queryWithFilterConditionsGroupSortAndParams() {
		insertFive();
		DefaultQueryFilter filter = new DefaultQueryFilter();
		// LIKE turns ann into %ann%, which matches a1, a2, a4 and a5.
		filter.addFilterWithRealValue("name_", "ann", "ann", QueryOP.LIKE);
		DefaultFieldLogic group = new DefaultFieldLogic();
		group.getWhereClauses().add(new DefaultQueryField("age_", "age_", QueryOP.EQUAL, 30, 30));
		group.getWhereClauses().add(new DefaultQueryField("memo_", "memo_", QueryOP.IS_NULL, null, null, FieldRelation.OR));
		// The group reads age_ = 30 OR memo_ IS NULL and is ANDed with the name condition; of the
		// ann rows it keeps a1, a2 and a5, since a4 has age 50 and memo y.
		filter.addGroup(group);
		filter.getFieldSortList().add(new FieldSort("id_", FieldSort.Direction.DESC));
		// An extra param tied to no condition, used by #{maxAge} in the caller's SQL.
		filter.addParamsFilter("maxAge", 55);

		// a WHERE inside parentheses is not the statement's own: the filter starts one
		String nested = "SELECT id_ FROM (SELECT * FROM sql_item WHERE age_ < #{maxAge}) t";
		// maxAge 55 from the filter drops a5 inside the subquery, which leaves a1 and a2 sorted by
		// id_ descending.
		assertEquals(Arrays.asList("a2", "a1"), ids(provider.queryForList(nested, filter, null)));
		// a top-level WHERE is continued with AND; the caller's params override the filter's
		String sql = "SELECT id_ FROM sql_item WHERE age_ < #{maxAge}";
		Map<String, Object> params = Collections.singletonMap("maxAge", 100);
		// The caller's maxAge of 100 keeps a5, so all three filter matches come back in descending
		// order as the key values themselves rather than as row maps.
		assertEquals(Arrays.asList("a5", "a2", "a1"), provider.queryPksForList("ID_", sql, filter, params));
		filter.setPage(new DefaultPage(1, 2));
		PageList<?> page = provider.queryForListPage(sql, filter, params);
		assertEquals(Arrays.asList("a5", "a2"), ids(page));
		// The total of 3 is the filtered count before paging.
		assertEquals("1 2 3", result(page));
		PageList<?> pks = provider.queryPksForListPage("id_", sql, filter, params);
		// The pk page holds the id values directly but carries the same page result.
		assertEquals(Arrays.asList("a5", "a2"), pks);
		assertEquals("1 2 3", result(pks));
		// An empty filter adds no conditions, so maxAge 100 matches all five rows.
		assertEquals(5, provider.queryForList(sql, new DefaultQueryFilter(), params).size());

		// One map holds the generated where and order-by fragments together with every parameter,
		// including extras such as maxAge.
		Map<String, Object> parsed = provider.parseQueryFilter(filter);
		assertEquals("name_ LIKE #{name_} AND (age_ = #{age_} OR memo_ IS NULL)", parsed.get("whereSql"));
		assertEquals("id_ DESC", parsed.get("orderBySql"));
		assertEquals("%ann%", parsed.get("name_"));
		assertEquals(55, parsed.get("maxAge"));

		// the caller's top-level OR is bracketed; the filter goes before the caller's ORDER BY and sorts first
		DefaultQueryFilter older = new DefaultQueryFilter();
		older.addFilterWithRealValue("age_", 25, 25, QueryOP.GREAT);
		older.getFieldSortList().add(new FieldSort("age_", FieldSort.Direction.DESC));
		// (age_ < 35 OR age_ > 55) AND age_ > 25 keeps a2 (30) and a5 (60), and the filter's age_
		// descending sort puts a5 first; without the brackets AND would bind tighter and a1 (20)
		// would match too.
		assertEquals(Arrays.asList("a5", "a2"), ids(provider.queryForList("SELECT id_ FROM sql_item WHERE age_ < 35 OR age_ > 55 ORDER BY id_", older, null)));
	}

	/**
	 * Five rows for the query tests: a1 to a5, ages 20 to 60 in steps of 10, names ann, anna, bob,
	 * annie and ann, memo x on a2 and y on a4.
	 */
	void insertFive() {
		provider.executeOfMaps(NAMED_INSERT, Arrays.asList(row("a1", "ann", 20, null), row("a2", "anna", 30, "x"), row("a3", "bob", 40, null),
				row("a4", "annie", 50, "y"), row("a5", "ann", 60, null)));
	}

	static Map<String, Object> row(String id, String name, Integer age, String memo) {
		// A HashMap is used because it accepts null values, and its keys match the #{} names in
		// NAMED_INSERT.
		Map<String, Object> row = new HashMap<>();
		row.put("id", id);
		row.put("name", name);
		row.put("age", age);
		row.put("memo", memo);
		return row;
	}

	static List<String> dump(List<?> rows) {
		List<String> lines = new ArrayList<>();
		for (Object row : rows) {
			Map<?, ?> map = (Map<?, ?>) row;
			// A missing or null column prints as null, so rows with no memo read like a1 ann 20
			// null.
			lines.add(map.get("id_") + " " + map.get("name_") + " " + map.get("age_") + " " + map.get("memo_"));
		}
		return lines;
	}

	static List<Object> ids(List<?> rows) {
		List<Object> ids = new ArrayList<>();
		// Keeps only id_ from each row map, in result order.
		rows.forEach(row -> ids.add(((Map<?, ?>) row).get("id_")));
		return ids;
	}

	static String result(PageList<?> page) {
		// Joins page, limit and total count with spaces, for example 2 2 5.
		return page.getPageResult().getPage() + " " + page.getPageResult().getLimit() + " " + page.getPageResult().getTotalCount();
	}
}
