/*
 * Checks the Oracle table operator, metadata reader and dialect against an in-memory H2 database
 * in Oracle mode, loaded with a dictionary script. Before each test, ORA_ORDER is created with a
 * key, column defaults and an indexed column, and ORA_ITEM is created with no key. Both are
 * dropped afterwards, so every test starts from the same two tables. Names read back upper-case
 * whatever case the caller passes. The describe, foreignKey and ids helpers turn metadata and
 * query results into strings and lists for short assertions.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import static example.ExampleApplication.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.bootstrap.DmDatabaseFixInitializable;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.IDialect;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Table;

import example.HostTest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

/**
 * Oracle on its stand-in: H2 in Oracle mode with stubs/oracle/dictionary.sql, in a database of its own.
 */
@HostTest
@TestPropertySource(properties = { "db.dbType=oracle", "spring.application.name=lib-test-oracle",
		"example.datasource.url=jdbc:h2:mem:lib_ora;MODE=Oracle;DB_CLOSE_DELAY=-1", "example.datasource.scripts=file:stubs/oracle/dictionary.sql" })
class OracleTest {
	@Autowired
	private ITableMeta tableMeta;
	@Autowired
	private ITableOperator tableOperator;
	@Autowired
	private IDialect dialect;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private DmDatabaseFixInitializable dmFix;

	@BeforeEach
	void createTables() throws Exception {
		DefaultColumn id = column("ORA_ORDER", "ID_", "varchar", 64, "Order id");
		id.setIsPk("Y");
		DefaultColumn amount = column("ORA_ORDER", "AMOUNT_", "number", 8, "Amount");
		amount.setDefaultValue("5");
		DefaultColumn created = column("ORA_ORDER", "CREATED_", "date", 0, "Created");
		// The date default is given as text with the yyyy-MM-dd format, and the later insert reads
		// it back as 2020-01-02.
		created.setDefaultValue("2020-01-02");
		created.setFormat("yyyy-MM-dd");
		DefaultColumn status = column("ORA_ORDER", "STATUS_", "varchar", 20, "Status");
		status.setDefaultValue("new");
		status.setIsIndex("Y");
		// The table helper does not drop first, so every test relies on the @AfterEach drop of the
		// previous one.
		tableOperator.createTable(table("ORA_ORDER", "Orders", id, amount, created, status));
		tableOperator.createTable(table("ORA_ITEM", null, column("ORA_ITEM", "ID_", "varchar", 10, null), column("ORA_ITEM", "ORDER_ID_", "varchar", 64, null)));
	}

	@AfterEach
	void dropTables() throws Exception {
		tableOperator.dropTable("ORA_ITEM");
		tableOperator.dropTable("ORA_ORDER");
	}

	@Test
	void createTableAndReadItBack() {
		Table table = tableMeta.getTableByName("ora_order");
		assertEquals("Orders", table.getComment());
		// number with length 8 maps to NUMBER(10,2), the key column also reports idx=Y, and
		// CREATED_ is marked as a real date.
		assertEquals(List.of("ID_ VARCHAR2(64) pk=Y idx=Y Order id", "AMOUNT_ NUMBER(10,2) pk=N idx=N Amount",
				"CREATED_ DATE date pk=N idx=N Created", "STATUS_ VARCHAR2(20) pk=N idx=Y Status"), describe(table));
		// Only ID_ is given, so the other three values come from the column defaults: 5, the date
		// and new.
		jdbcTemplate.update("insert into ORA_ORDER (ID_) values ('1')");
		assertEquals("5 2020-01-02 new", jdbcTemplate.queryForObject("select AMOUNT_ || ' ' || TO_CHAR(CREATED_, 'YYYY-MM-DD') || ' ' || STATUS_ from ORA_ORDER", String.class));

		// the DM fix leaves an Oracle database alone
		dmFix.initialize();
		// Index 2 is CREATED_, which is still a real date after initialize.
		assertTrue(tableMeta.getColumnsByTableName("ORA_ORDER").get(2).isRealDate());
	}

	@Test
	void metaFindsTablesAndKeys() throws Exception {
		// the schema was empty at start, so the library created its record table there
		assertFalse(tableMeta.isEmpty());
		assertTrue(tableMeta.isTableExist("db_upgrade_record"));
		assertFalse(tableMeta.isTableExist("ORA_NONE"));
		// The lower-case fragment ora_ord matches only ORA_ORDER.
		assertEquals(Map.of("ORA_ORDER", "Orders"), tableMeta.getTablesByName("ora_ord"));
		// A table with no comment maps to its own name, and the unknown ora_none is left out.
		assertEquals(Map.of("ORA_ORDER", "Orders", "ORA_ITEM", "ORA_ITEM"), tableMeta.getTablesByName(List.of("ora_order", "ora_item", "ora_none")));
		assertEquals(List.of("ID_"), tableMeta.getPKColumns("ora_order"));
		// ORA_ITEM has no key, so it is absent from the key map.
		assertEquals(Map.of("ORA_ORDER", List.of("ID_")), tableMeta.getPKColumns(List.of("ora_order", "ora_item")));

		List<Table> first = tableMeta.getTableModelByName("ora_", new DefaultPage(1, 1));
		List<Table> second = tableMeta.getTableModelByName("ora_", new DefaultPage(2, 1));
		assertEquals(2, ((PageList<Table>) second).getPageResult().getTotalCount());
		// The order across pages is not asserted, only that the two pages together cover both
		// tables.
		assertEquals(Set.of("ORA_ORDER", "ORA_ITEM"), Set.of(first.get(0).getName(), second.get(0).getName()));
		// A product of 1 means each page holds exactly one table.
		assertEquals(1, first.size() * second.size());
		// A null page is accepted and returns the match with both columns.
		assertEquals(2, tableMeta.getTableModelByName("ORA_ITEM", null).get(0).getColumnList().size());
	}

	@Test
	void addAndUpdateColumnsAndComment() throws Exception {
		DefaultColumn note = column("ORA_ORDER", "NOTE_", "varchar", 30, "Note");
		note.setIsIndex("Y");
		tableOperator.addColumn("ORA_ORDER", note);
		tableOperator.addColumnBatch("ORA_ORDER", List.of(column("ORA_ORDER", "QTY_", "int", 6, "Qty"), column("ORA_ORDER", "MEMO_", "clob", 0, null)));
		// STATUS_ is renamed to STATE_ and widened to 40, and its index survives, as idx=Y shows
		// below.
		tableOperator.updateColumn("ORA_ORDER", "STATUS_", column("ORA_ORDER", "STATE_", "varchar", 40, "State"));
		tableOperator.updateTableComment("ORA_ORDER", "Sales orders");
		DefaultColumn key = column("ORA_ORDER", "KEY_", "varchar", 64, "Key");
		key.setIsPk("Y");
		key.setIsPkChange("Y");
		// Renaming ID_ to KEY_ with isPkChange moves the key onto the new name.
		tableOperator.updateColumn("ORA_ORDER", "ID_", key);
		assertEquals(List.of("KEY_"), tableMeta.getPKColumns("ORA_ORDER"));

		Table table = tableMeta.getTableByName("ORA_ORDER");
		assertEquals("Sales orders", table.getComment());
		// The first three columns are skipped; STATE_ keeps its old position, int 6 maps to
		// NUMBER(6,0), and MEMO_, with no comment, reports its name.
		assertEquals(List.of("STATE_ VARCHAR2(40) pk=N idx=Y State", "NOTE_ VARCHAR2(30) pk=N idx=Y Note", "QTY_ NUMBER(6,0) pk=N idx=N Qty",
				"MEMO_ CLOB pk=N idx=N MEMO_"), describe(table).subList(3, 7));
	}

	@Test
	void addAndDropForeignKey() {
		tableOperator.addForeignKey("ORA_ORDER", "ORA_ITEM", "ID_", "ORDER_ID_");
		assertEquals("ORDER_ID_ fk=Y idx=N", foreignKey());
		jdbcTemplate.update("insert into ORA_ORDER (ID_) values ('1')");
		jdbcTemplate.update("insert into ORA_ITEM (ID_, ORDER_ID_) values ('1', '1')");
		// Deleting the parent row also removes the child row, so the key was created with
		// cascading delete.
		jdbcTemplate.update("delete from ORA_ORDER");
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from ORA_ITEM", Integer.class));

		// The constraint name is fk_ plus the child table name.
		tableOperator.dropForeignKey("ORA_ITEM", "fk_ORA_ITEM");
		assertEquals("ORDER_ID_ fk=N idx=N", foreignKey());
	}

	@Test
	void dropExistingAndMissingTable() throws Exception {
		// Dropping a missing table does not throw, and the lower-case name drops the upper-case
		// table.
		tableOperator.dropTable("ORA_NONE");
		tableOperator.dropTable("ora_item");
		assertFalse(tableMeta.isTableExist("ORA_ITEM"));
	}

	@Test
	void dialectPagesWithRownum() {
		jdbcTemplate.batchUpdate("insert into ORA_ITEM (ID_) values ('1')", "insert into ORA_ITEM (ID_) values ('2')",
				"insert into ORA_ITEM (ID_) values ('3')", "insert into ORA_ITEM (ID_) values ('4')");
		String sql = "select ID_ from ORA_ITEM order by ID_";
		// The rewritten SQL takes one bound value at offset 0, here the limit 2, but three at a
		// nonzero offset, bound here as 2, 1, 2 to get the third row.
		assertEquals(List.of("1", "2"), ids(dialect.getLimitString(sql, 0, "?", 2, "?"), 2));
		assertEquals(List.of("3"), ids(dialect.getLimitString(sql, 2, "?", 1, "?"), 2, 1, 2));
		// With the markers and literal strings nothing is bound; offset 1 with limit 2 returns
		// rows 2 and 3.
		assertEquals(List.of("2", "3"), ids(dialect.getLimitString("select ID_ from ({{pageSqlStart}}" + sql + "{{pageSqlEnd}}) t", 1, "1", 2, "2")));
		String value = dialect.getDateValueFormatString("2020-01-02", "YYYY-MM-DD");
		// Formatting 2020-01-02 with YYYY/MM gives 2020/01; dual exists because of Oracle mode.
		assertEquals("2020/01", jdbcTemplate.queryForObject("select " + dialect.getDateFieldFormatString(value, "YYYY/MM") + " from dual", String.class));
	}

	private List<String> ids(String sql, Object... args) {
		return jdbcTemplate.query(sql, (rs, i) -> rs.getString("ID_"), args);
	}

	private String foreignKey() {
		// get throws if ORDER_ID_ is missing from the table.
		return tableMeta.getColumnsByTableName("ORA_ITEM").stream().filter(c -> "ORDER_ID_".equals(c.getName()))
				.map(c -> c.getName() + " fk=" + c.getIsFk() + " idx=" + c.getIsIndex()).findFirst().get();
	}

	private List<String> describe(Table table) {
		// A column that is not a real date leaves an empty part and a double space, which replace
		// collapses to one.
		return table.getColumnList().stream().map(c -> String.join(" ", c.getName(), tableMeta.getColumnType(c), c.isRealDate() ? "date" : "",
				"pk=" + c.getIsPk(), "idx=" + c.getIsIndex(), c.getComment()).replace("  ", " ")).collect(Collectors.toList());
	}

	private static Table table(String name, String comment, DefaultColumn... columns) {
		Table table = new DefaultTable();
		table.setName(name);
		table.setComment(comment);
		// List.of rejects a null column.
		table.setColumnList(List.of(columns));
		return table;
	}
}
