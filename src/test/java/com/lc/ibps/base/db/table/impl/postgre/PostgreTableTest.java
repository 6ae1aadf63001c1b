/*
 * Exercises the PostgreSQL table support end to end against a live database whose connection puts
 * the lib_pg schema first on the search path. Each test builds tables through ITableOperator and
 * reads them back through ITableMeta or PostgreViewOperator. The plain JdbcTemplate seeds rows and
 * checks catalog state directly. createOrder supplies the shared pg_order table, and
 * singleColumnTable supplies pg_item, which serves as a foreign-key child or as a second table for
 * paging. After every test, dropAll removes the view and both tables, so each test starts from an
 * empty schema.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import static example.ExampleApplication.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

import example.HostTest;

@HostTest
@TestPropertySource(properties = { "db.dbType=postgres", "spring.application.name=lib-test-pg",
		"example.datasource.url=jdbc:postgresql://127.0.0.1:5432/test?currentSchema=lib_pg",
		"example.datasource.init-sql=CREATE SCHEMA IF NOT EXISTS lib_pg", "com.lc.db.mybatis.database.initialize.enabled=false" })
class PostgreTableTest {
	@Autowired
	private ITableMeta tableMeta;
	@Autowired
	private ITableOperator tableOperator;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@AfterEach
	void dropAll() {
		// The view depends on pg_order, so it is dropped before the tables; IF EXISTS keeps the
		// cleanup quiet for tests that never created it.
		jdbcTemplate.execute("DROP VIEW IF EXISTS pg_v_order");
		// One statement drops both tables, so pg_item and its foreign key to pg_order go in the
		// same step.
		jdbcTemplate.execute("DROP TABLE IF EXISTS pg_item, pg_order");
	}

	// Builds pg_order with three columns: id_, a varchar(32) primary key; amount_, a number not
	// null defaulting to 0; and code_, a varchar(20) defaulting to 'none' with an index. The tests
	// below index its columns in this order.
	private void createOrder() throws Exception {
		Table table = new DefaultTable();
		table.setName("pg_order");
		table.setComment("Orders");
		DefaultColumn id = column("pg_order", "id_", "varchar", 32, "Id");
		id.setIsPk("Y");
		DefaultColumn amount = column("pg_order", "amount_", "number", 10, "Amount");
		amount.setDefaultValue("0");
		amount.setIsNull("N");
		DefaultColumn code = column("pg_order", "code_", "varchar", 20, "Code");
		code.setDefaultValue("none");
		code.setIsIndex("Y");
		for (Column column : Arrays.asList(id, amount, code)) {
			table.addColumn(column);
		}
		tableOperator.createTable(table);
	}

	@Test
	void tableIsCreatedAndReadBackThroughTheMeta() throws Exception {
		// db.dbType=postgres makes the injected meta the PostgreSQL implementation.
		assertTrue(tableMeta instanceof PostgreTableMeta);
		createOrder();
		jdbcTemplate.update("INSERT INTO pg_order (id_) VALUES ('a')");
		assertEquals("none", jdbcTemplate.queryForObject("SELECT code_ FROM pg_order", String.class));
		// a new file node: the comment is still found by the table's oid
		jdbcTemplate.execute("TRUNCATE pg_order");

		// The upper-case name still finds the lower-case table, so the lookup does not depend on
		// the case of the name.
		Table table = tableMeta.getTableByName("PG_ORDER");
		assertEquals("Orders", table.getComment());
		List<Column> columns = table.getColumnList();
		assertEquals(Arrays.asList("id_", "amount_", "code_"), Arrays.asList(columns.get(0).getName(), columns.get(1).getName(), columns.get(2).getName()));
		assertEquals("Y", columns.get(0).getIsPk());
		// amount_ was built as number with length 10 and 2 decimals, and it reads back as
		// precision 12 (10 + 2) with scale 2.
		assertEquals("NUMERIC(12,2)", tableMeta.getColumnType(columns.get(1)));
		assertEquals("N", columns.get(1).getIsNull());
		assertEquals("Amount", columns.get(1).getComment());
		assertEquals("Y", columns.get(2).getIsIndex());
		assertEquals("VARCHAR(20)", tableMeta.getColumnType(columns.get(2)));

		assertFalse(tableMeta.isEmpty());
		assertTrue(tableMeta.isTableExist("pg_order"));
		assertFalse(tableMeta.isTableExist("pg_missing"));
		assertEquals(Collections.singletonList("id_"), tableMeta.getPKColumns("pg_order"));
		// The map form of getPKColumns takes several table names; a name that does not exist must
		// not break the result for pg_order.
		assertEquals(Collections.singletonList("id_"), tableMeta.getPKColumns(Arrays.asList("pg_order", "pg_missing")).get("pg_order"));
		// A fragment of the name is enough, since "g_ord" finds pg_order; the map goes from table
		// name to comment.
		assertEquals("Orders", tableMeta.getTablesByName("g_ord").get("pg_order"));
		assertEquals(Collections.singleton("pg_order"), tableMeta.getTablesByName(Collections.singletonList("pg_order")).keySet());

		tableOperator.createTable(singleColumnTable("pg_item"));
		// With DefaultPage(2, 1), both pg_ tables match (total 2), and page 2 of one row each
		// holds exactly one table, already carrying its columns.
		List<Table> page = tableMeta.getTableModelByName("pg_", new DefaultPage(2, 1));
		assertEquals(2, ((PageList<Table>) page).getPageResult().getTotalCount());
		assertEquals(2, ((PageList<Table>) page).getPageResult().getPage());
		assertEquals(1, page.size());
		assertFalse(page.get(0).getColumnList().isEmpty());
		// Replaces pg_item with a table of two INT columns sharing a composite key, so the keys
		// and the integer type mapping can be read.
		jdbcTemplate.execute("DROP TABLE pg_item; CREATE TABLE pg_item (i_ INT, j_ INT, PRIMARY KEY (i_, j_))");
		// An INT column is reported as NUMERIC(10,0).
		assertEquals("NUMERIC(10,0)", tableMeta.getColumnType(tableMeta.getTableByName("pg_item").getColumnList().get(0)));
		assertEquals(2, tableMeta.getPKColumns("pg_item").size());
		// Both lookup paths, getTableByName and getTableModelByName, must mark the second column
		// of the composite key as a primary key.
		assertEquals("Y Y", tableMeta.getTableByName("pg_item").getColumnList().get(1).getIsPk() + " " + tableMeta.getTableModelByName("pg_item").get(0).getColumnList().get(1).getIsPk());
	}

	// pg_item's only column, order_id_, matches id_ in type and length, so it can point at
	// pg_order as a foreign key.
	private Table singleColumnTable(String name) {
		Table table = new DefaultTable();
		table.setName(name);
		table.addColumn(column(name, "order_id_", "varchar", 32, null));
		return table;
	}

	@Test
	void columnsCommentsAndKeysAreChanged() throws Exception {
		createOrder();
		DefaultColumn note = column("pg_order", "note_", "varchar", 10, "Note");
		tableOperator.addColumn("pg_order", note);
		// The batch adds a number column and a date column; the date is given length 0.
		tableOperator.addColumnBatch("pg_order", Arrays.asList(column("pg_order", "a_", "number", 5, null), column("pg_order", "b_", "date", 0, null)));

		DefaultColumn remark = column("pg_order", "remark_", "varchar", 100, "Remark");
		remark.setDefaultValue("x");
		// updateColumn renames note_ to remark_, widens it to 100 and gives it a default, all in
		// one call.
		tableOperator.updateColumn("pg_order", "note_", remark);
		DefaultColumn c = column("pg_order", "c_", "number", 8, "C");
		tableOperator.updateColumnBatch("pg_order", Collections.singletonList("a_"), Collections.singletonList(c));
		tableOperator.updateTableComment("pg_order", "It's orders");

		Table table = tableMeta.getTableByName("pg_order");
		assertEquals("It's orders", table.getComment());
		// Index 3 is the column note_ occupied, so renaming keeps the column's position.
		Column changed = table.getColumnList().get(3);
		assertEquals("remark_", changed.getName());
		assertEquals("VARCHAR(100)", tableMeta.getColumnType(changed));
		assertEquals("Remark", changed.getComment());
		// PostgreSQL stores the varchar default as a cast expression, so that exact text is what
		// the catalog returns.
		assertEquals("'x'::character varying", jdbcTemplate.queryForObject(
				"SELECT column_default FROM information_schema.columns WHERE table_schema = 'lib_pg' AND column_name = 'remark_'", String.class));
		assertEquals("NUMERIC(10,2)", tableMeta.getColumnType(table.getColumnList().get(4)));

		tableOperator.createTable(singleColumnTable("pg_item"));
		// The foreign key runs from pg_item.order_id_ to pg_order.id_, and the constraint is
		// expected to be named fk_pg_item after the child table.
		tableOperator.addForeignKey("pg_order", "pg_item", "id_", "order_id_");
		String fkCount = "SELECT count(1) FROM pg_constraint WHERE conname = 'fk_pg_item' AND contype = 'f'";
		assertEquals(1, jdbcTemplate.queryForObject(fkCount, Integer.class));
		tableOperator.dropForeignKey("pg_item", "fk_pg_item");
		assertEquals(0, jdbcTemplate.queryForObject(fkCount, Integer.class));

		tableOperator.dropTable("pg_item");
		assertFalse(tableMeta.isTableExist("pg_item"));
		// Dropping a table that is already gone must not throw.
		tableOperator.dropTable("pg_item");

		// rename the key column, and make code_ required with no default
		DefaultColumn key = column("pg_order", "key_", "varchar", 32, "Key");
		key.setIsPk("Y");
		key.setIsPkChange("Y");
		DefaultColumn code = column("pg_order", "code_", "varchar", 20, "Code");
		code.setIsNull("N");
		tableOperator.updateColumnBatch("pg_order", Arrays.asList("id_", "code_"), Arrays.asList(key, code));
		assertEquals(Collections.singletonList("key_"), tableMeta.getPKColumns("pg_order"));
		// Index 2 is code_, which must now be NOT NULL.
		assertEquals("N", tableMeta.getColumnsByTableName("pg_order").get(2).getIsNull());

		DefaultColumn required = column("pg_order", "required_", "varchar", 10, null);
		required.setIsNull("N");
		// A NOT NULL column with no default is refused before any SQL runs, even though pg_order
		// holds no rows, and the error code identifies the reason.
		BaseException refused = assertThrows(BaseException.class, () -> tableOperator.addColumn("pg_order", required));
		assertEquals(StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getCode(), refused.getCode());
	}

	@Test
	void viewsAreCreatedListedAndRead() throws Exception {
		createOrder();
		// The view operator is created by hand rather than injected, so it needs its JdbcTemplate
		// set before use.
		PostgreViewOperator viewOperator = new PostgreViewOperator();
		viewOperator.setJdbcTemplate(jdbcTemplate);
		viewOperator.createOrRep("pg_v_order", "SELECT id_, amount_ FROM pg_order");

		assertEquals(Collections.singletonList("pg_v_order"), viewOperator.getViews("pg_v"));
		List<String> paged = viewOperator.getViews("pg_v", new DefaultPage(1, 10));
		assertEquals(1, ((PageList<String>) paged).getPageResult().getTotalCount());
		// Each view returned by getViewsByName carries its columns: id_ and amount_ make 2.
		List<Table> views = viewOperator.getViewsByName("pg_v_", new DefaultPage());
		assertEquals(2, views.get(0).getColumnList().size());
		Table view = viewOperator.getModelByViewName("pg_v_order");
		assertEquals("amount_", view.getColumnList().get(1).getName());
		assertEquals("number", view.getColumnList().get(1).getColumnType());
		// Database type names map to the coarse model types: numeric and int4 become number, and
		// timestamp becomes date.
		assertEquals("number number date", viewOperator.getType("numeric") + " " + viewOperator.getType("int4") + " " + viewOperator.getType("timestamp"));

		// A view name containing spaces is passed to the database as it stands, and the failure
		// surfaces as Spring's DataAccessException.
		assertThrows(DataAccessException.class, () -> viewOperator.createOrRep("pg v order", "SELECT 1"));
	}
}
