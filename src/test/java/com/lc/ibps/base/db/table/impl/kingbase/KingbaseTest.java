/*
 * Exercises the Kingbase table metadata, table and index operators against a PostgreSQL server
 * that has catalog views loaded by a script, inside a dedicated lib_kb schema. One test instance
 * serves the whole class, so the schema made by the init SQL lasts for every test and is dropped
 * once at the end. Each test builds its tables through create, which drops any old table of that
 * name first, and drops them again when done. Names come back upper-case, types in the server's
 * own forms, and key, index and null flags as Y or N.
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import static example.ExampleApplication.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

import example.HostTest;

/**
 * Kingbase on PostgreSQL with the sys_* stand-in of stubs/kingbase, in schema lib_kb.
 */
@HostTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestPropertySource(properties = { "db.dbType=kingbase", "spring.application.name=lib-test-kingbase",
		"example.datasource.url=jdbc:postgresql://127.0.0.1:5432/test?currentSchema=lib_kb", "example.datasource.username=postgres",
		"example.datasource.init-sql=CREATE SCHEMA IF NOT EXISTS lib_kb", "example.datasource.scripts=file:stubs/kingbase/sys_catalog.sql" })
class KingbaseTest {
	@Autowired
	ITableMeta tableMeta;
	@Autowired
	ITableOperator tableOperator;
	@Autowired
	IIndexOperator indexOperator;
	@Autowired
	JdbcTemplate jdbcTemplate;

	// PER_CLASS lets this @AfterAll be non-static and use the injected JdbcTemplate; CASCADE also
	// removes any table a failed test left behind.
	@AfterAll
	void dropSchema() {
		jdbcTemplate.execute("DROP SCHEMA lib_kb CASCADE");
	}

	private Table create(String name, String comment, Column... columns) throws Exception {
		Table table = new DefaultTable();
		table.setName(name);
		table.setComment(comment);
		table.setColumnList(Arrays.asList(columns));
		// Dropping first clears a table left by an earlier failed run before createTable uses the
		// name again.
		tableOperator.dropTable(name);
		tableOperator.createTable(table);
		return table;
	}

	@Test
	void tableIsCreatedReadAlteredAndDropped() throws Exception {
		// the empty schema got the record table at start
		assertTrue(tableMeta.isTableExist("db_upgrade_record"));
		// The schema is not empty because it already holds db_upgrade_record.
		assertFalse(tableMeta.isEmpty());

		Column id = column("kb_order", "id_", "varchar", 64, "Order id");
		id.setIsPk("Y");
		Column note = column("kb_order", "note_", "varchar", 100, null);
		note.setIsIndex("Y");
		create("kb_order", "Orders", id, column("kb_order", "amount_", "number", 8, "Amount"), note,
				column("kb_order", "day_", "date", 0, "Day"), column("kb_order", "at_", "timestamp", 0, "At"));
		tableOperator.addColumn("kb_order", column("kb_order", "remark_", "clob", 0, "Remark"));

		Table table = tableMeta.getTableByName("kb_order");
		assertEquals("KB_ORDER", table.getName());
		assertEquals("Orders", table.getComment());
		StringBuilder read = new StringBuilder();
		for (Column c : table.getColumnList()) {
			read.append(String.join(" ", c.getName(), tableMeta.getColumnType(c), c.getIsPk(), c.getIsIndex(), c.getIsNull(), c.getComment(), "| "));
		}
		// number with length 8 reads back as NUMERIC(10,2) and clob as TEXT, note_ with no comment
		// reports its own name as comment, and the key column ID_ also reports index Y.
		assertEquals("ID_ VARCHAR(64) Y Y N Order id | AMOUNT_ NUMERIC(10,2) N N Y Amount | NOTE_ VARCHAR(100) N Y Y NOTE_ | "
				+ "DAY_ DATE N N Y Day | AT_ TIMESTAMP N N Y At | REMARK_ TEXT N N Y Remark | ", read.toString());
		assertTrue(tableMeta.isTableExist("kb_order"));
		assertFalse(tableMeta.isTableExist("kb_none"));
		// Key names come back upper-case even though the column was given as id_.
		assertEquals(List.of("ID_"), tableMeta.getPKColumns("kb_order"));

		// rename note_ to code_ and move the key onto it
		DefaultColumn code = column("kb_order", "code_", "varchar", 64, "Code");
		code.setIsPk("Y");
		// isPkChange on the replacement column moves the key from ID_ to the renamed column.
		code.setIsPkChange("Y");
		// and make remark_ required, with no default
		Column remark = column("kb_order", "remark_", "clob", 0, "Remark");
		remark.setIsNull("N");
		// Old names and replacement columns pair up by position: note_ becomes code_, and remark_
		// is redefined as NOT NULL.
		tableOperator.updateColumnBatch("kb_order", List.of("note_", "remark_"), List.of(code, remark));
		assertEquals(List.of("CODE_"), tableMeta.getPKColumns("kb_order"));
		// Column order survives the batch update: remark_ is still at index 5 and the renamed
		// column at index 2.
		assertEquals("N", tableMeta.getColumnsByTableName("kb_order").get(5).getIsNull());
		Column updated = tableMeta.getColumnsByTableName("kb_order").get(2);
		// The renamed column takes the new length, 64 instead of 100, and still reports index Y.
		assertEquals("CODE_ VARCHAR(64) Y Code", String.join(" ", updated.getName(), tableMeta.getColumnType(updated), updated.getIsIndex(), updated.getComment()));

		tableOperator.dropTable("kb_order");
		assertFalse(tableMeta.isTableExist("kb_order"));
	}

	@Test
	void tablesAreFoundByPartOfTheirNameAndPaged() throws Exception {
		create("kb_page_a", null, column("kb_page_a", "a_", "varchar", 10, null));
		create("kb_page_b", "B", column("kb_page_b", "b_", "varchar", 10, null));
		StringBuilder all = new StringBuilder();
		// The fragment kb_page_ matches both tables; KB_PAGE_A has no comment, so its comment
		// reads back as its name.
		for (Table t : tableMeta.getTableModelByName("kb_page_")) {
			all.append(String.join(" ", t.getName(), t.getComment(), t.getColumnList().get(0).getName(), "| "));
		}
		assertEquals("KB_PAGE_A KB_PAGE_A A_ | KB_PAGE_B B B_ | ", all.toString());
		// KingbaseDialect pages: the count and limit/offset SQL run on the server
		for (int pageNo = 1; pageNo <= 2; pageNo++) {
			// Page size 1 puts one table on each page, with A on page 1 and B on page 2, while the
			// count query still reports 2 in total.
			PageList<Table> page = (PageList<Table>) tableMeta.getTableModelByName("kb_page_", new DefaultPage(pageNo, 1));
			assertEquals(pageNo == 1 ? "KB_PAGE_A" : "KB_PAGE_B", page.get(0).getName());
			assertEquals(1, page.size());
			assertEquals(2, page.getPageResult().getTotalCount());
		}
		tableOperator.dropTable("kb_page_a");
		tableOperator.dropTable("kb_page_b");
	}

	@Test
	void indexesAreCreatedFoundAndDropped() throws Exception {
		Column id = column("kb_item", "id_", "varchar", 32, null);
		id.setIsPk("Y");
		// The primary key gets an index read back as PK_KB_ITEM, the table name with a pk_ prefix.
		create("kb_item", null, id, column("kb_item", "name_", "varchar", 32, null), column("kb_item", "size_", "number", 8, null));
		Index index = new DefaultIndex();
		index.setTableName("kb_item");
		index.setIndexName("idx_kb_item_ns");
		index.setColumnList(Arrays.asList("name_", "size_"));
		indexOperator.createIndex(index);
		// The lookup methods below are only reached through KingbaseIndexOperator, so the bean
		// injected under dbType kingbase must be that class.
		KingbaseIndexOperator operator = (KingbaseIndexOperator) indexOperator;

		Index found = operator.getIndex("kb_item", "idx_kb_item_ns");
		assertEquals("KB_ITEM IDX_KB_ITEM_NS [NAME_, SIZE_] false", describe(found));
		assertEquals("KB_ITEM PK_KB_ITEM [ID_] true", describe(operator.getIndex("kb_item", "pk_kb_item")));
		// The fragment kb_item_n occurs only in IDX_KB_ITEM_NS, so the key index is not matched.
		List<Index> fuzzy = operator.getIndexByFuzzyMatch("kb_item_n");
		assertEquals(1, fuzzy.size());
		assertEquals("IDX_KB_ITEM_NS", fuzzy.get(0).getIndexName());
		// No match gives null rather than an empty list.
		assertNull(operator.getIndexByFuzzyMatch("kb_none"));
		StringBuilder byTable = new StringBuilder();
		for (Index i : operator.getIndexsByTable("kb_item")) {
			byTable.append(describe(i)).append(" | ");
		}
		// Checked with contains, since the order of the two indexes is not asserted.
		assertTrue(byTable.toString().contains("KB_ITEM IDX_KB_ITEM_NS [NAME_, SIZE_] false | "), byTable.toString());
		assertTrue(byTable.toString().contains("KB_ITEM PK_KB_ITEM [ID_] true | "), byTable.toString());
		assertEquals(2, operator.getIndexsByTable("kb_item").size());

		indexOperator.dropIndex("kb_item", "idx_kb_item_ns");
		assertNull(operator.getIndex("kb_item", "idx_kb_item_ns"));
		tableOperator.dropTable("kb_item");
	}

	private static String describe(Index index) {
		// The cast is needed to reach isPkIndex; the column list prints in List form, such as
		// [NAME_, SIZE_].
		return String.join(" ", index.getTableName(), index.getIndexName(), index.getColumnList().toString(), String.valueOf(((DefaultIndex) index).isPkIndex()));
	}
}
