/*
 * Checks KingbaseDialect's SQL rewriting without a database. Offset 0 adds only a limit, and a
 * nonzero offset adds offset too. With the page markers, limit and offset go where pageSqlEnd
 * stood, both markers vanish and other tokens such as {{x}} stay. Counts wrap the query in a
 * subquery.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KingbaseDialectTest {

	@Test
	void limitIsAppendedOrPutAtTheMarker() {
		KingbaseDialect dialect = new KingbaseDialect();
		assertEquals("select * from t limit 10", dialect.getLimitString("select * from t", 0, 10));
		assertEquals("select * from t limit 10 offset 20", dialect.getLimitString("select * from t", 20, 10));
		assertEquals("select * from (select * from t{{x}} limit ? offset ?) a",
				dialect.getLimitString("select * from ({{pageSqlStart}}select * from t{{x}}{{pageSqlEnd}}) a", 20, "?", 10, "?"));
		assertEquals("select count(1) from (select * from t) tmp_count", dialect.getCountString("select * from t"));
	}
}
