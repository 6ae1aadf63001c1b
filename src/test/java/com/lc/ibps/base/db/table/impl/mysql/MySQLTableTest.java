/*
 * Tests MySQL table metadata, table DDL and dialect helpers through the injected beans and a
 * JdbcTemplate on the same data source. Most tests start from createOrder. The @AfterEach drop
 * then removes the child table before its parent, so a foreign key from the child cannot block the
 * parent's drop. Unlike the Kingbase and Oracle tests, names come back in the case they were
 * created with. The local column helper adds the key flag to the shared factory, and columns
 * indexes the read-back columns by name.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.IDialect;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

import example.ExampleApplication;
import example.HostTest;

/**
 * MySQL table metadata, DDL and paging on the local MariaDB, through the beans DatabaseConfigure builds. A key change
 * sends two statements in one string, so the data source allows multiple queries.
 */
@HostTest
@TestPropertySource(properties = { "db.dbType=mysql", "spring.application.name=lib-test-mysql",
		"example.datasource.url=jdbc:mariadb://127.0.0.1:3306/test?allowMultiQueries=true" })
class MySQLTableTest {
	// Fixed names let the @AfterEach hook drop whatever each test created.
	private static final String T = "my_order", CHILD = "my_order_line";

	@Resource
	private ITableMeta tableMeta;
	@Resource
	private ITableOperator tableOperator;
	@Resource
	private IDialect dialect;
	@Resource
	private JdbcTemplate jdbcTemplate;

	@AfterEach
	void drop() throws Exception {
		// Child first, since it may hold a foreign key into my_order.
		tableOperator.dropTable(CHILD);
		tableOperator.dropTable(T);
	}

	private static DefaultColumn column(String table, String name, String type, int length, String isPk, String comment) {
		DefaultColumn column = ExampleApplication.column(table, name, type, length, comment);
		column.setIsPk(isPk);
		return column;
	}

	private void createOrder() throws Exception {
		Table table = new DefaultTable();
		table.setName(T);
		table.setComment("Orders");
		table.addColumn(column(T, "id_", "varchar", 32, "Y", "Id"));
		// id_ and no_ together form a composite key, which getPKColumns returns in column order.
		table.addColumn(column(T, "no_", "int", 5, "Y", "No"));
		DefaultColumn name = column(T, "name_", "varchar", 50, "N", "Name");
		name.setIsIndex("Y");
		table.addColumn(name);
		DefaultColumn created = column(T, "created_", "date", 0, "N", null);
		// created_ is NOT NULL with no default, yet the later insert leaves it out.
		created.setIsNull("N");
		table.addColumn(created);
		tableOperator.createTable(table);
	}

	private Map<String, Column> columns(String table) {
		Map<String, Column> map = new LinkedHashMap<>();
		// LinkedHashMap keeps the table's column order; a repeated name would replace the earlier
		// entry.
		tableMeta.getColumnsByTableName(table).forEach(c -> map.put(c.getName(), c));
		return map;
	}

	@Test
	void createsTableAndReadsItBack() throws Exception {
		createOrder();
		assertTrue(tableMeta.isTableExist(T));
		assertFalse(tableMeta.isEmpty());
		Table table = tableMeta.getTableByName(T);
		assertEquals("Orders", table.getComment());
		assertEquals(4, table.getColumnList().size());
		Map<String, Column> columns = columns(T);
		assertEquals("VARCHAR(32)", tableMeta.getColumnType(columns.get("id_")));
		// A key column reads back as not nullable.
		assertEquals("Y/N", columns.get("no_").getIsPk() + "/" + columns.get("no_").getIsNull());
		assertEquals("Name/Y/N", columns.get("name_").getComment() + "/" + columns.get("name_").getIsIndex() + "/" + columns.get("name_").getIsPk());
		// A column created with no comment reports its name as comment, and the column's own type
		// stays lower-case date, unlike the formatted type from tableMeta.
		assertEquals("created_/date/N", columns.get("created_").getComment() + "/" + columns.get("created_").getColumnType() + "/" + columns.get("created_").getIsNull());
		assertEquals(Arrays.asList("id_", "no_"), tableMeta.getPKColumns(T));
		// The map form leaves out my_none, which does not exist.
		assertEquals(Collections.singletonMap(T, Arrays.asList("id_", "no_")), tableMeta.getPKColumns(Arrays.asList(T, "my_none")));
		jdbcTemplate.update("insert into my_order (id_, no_, name_) values (?, ?, ?)", "a", 1, "x");
		// The omitted created_ still holds a value after the insert, so the database fills this
		// NOT NULL date column.
		assertEquals(1, jdbcTemplate.queryForObject("select count(1) from my_order where created_ is not null", Integer.class));
	}

	@Test
	void tableModelsArePagedThroughTheDialect() throws Exception {
		createOrder();
		Table child = new DefaultTable();
		child.setName(CHILD);
		child.addColumn(column(CHILD, "id_", "varchar", 32, "Y", null));
		tableOperator.createTable(child);
		// Matching on the fragment my_order finds both tables, parent first.
		assertEquals(Arrays.asList(T, CHILD), Arrays.asList(tableMeta.getTablesByName("my_order").keySet().toArray()));
		assertEquals(CHILD, tableMeta.getTablesByName(Collections.singletonList(CHILD)).get(CHILD));
		assertEquals(2, tableMeta.getTableModelByName("my_order").size());
		// Page 2 of size 1 holds the child table, while the total still counts both matches.
		List<Table> page = tableMeta.getTableModelByName("my_order", new DefaultPage(2, 1));
		assertEquals(2, ((PageList<Table>) page).getPageResult().getTotalCount());
		assertEquals(CHILD, page.get(0).getName());
		assertEquals(1, page.get(0).getColumnList().size());
		// Only the clause is returned, with a leading space, built from the literal strings given
		// for offset 20 and limit 10.
		assertEquals(" limit 10 offset 20", dialect.getLimitStringOnly(20, "20", 10, "10"));
		// 2024-01-02 is parsed with %Y-%m-%d and reformatted with %d/%m/%Y, so the server returns
		// 02/01/2024.
		String date = dialect.getDateFieldFormatString(dialect.getDateValueFormatString("2024-01-02", "%Y-%m-%d"), "%d/%m/%Y");
		assertEquals("02/01/2024", jdbcTemplate.queryForObject("select " + date, String.class));
	}

	@Test
	void altersColumnsKeysCommentsAndForeignKeys() throws Exception {
		createOrder();
		tableOperator.addColumn(T, column(T, "memo_", "clob", 0, "N", "Memo"));
		DefaultColumn code = column(T, "code_", "varchar", 20, "N", "Code");
		code.setIsIndex("Y");
		DefaultColumn qty = column(T, "qty_", "number", 8, "N", null);
		qty.setDefaultValue("0");
		qty.setIsNull("N");
		// qty_ is NOT NULL with default 0; a number of length 8 reads back as DECIMAL(10,2).
		tableOperator.addColumnBatch(T, Arrays.asList(code, qty));
		// memo_ is renamed to note_ and retyped from clob to VARCHAR(100).
		tableOperator.updateColumn(T, "memo_", column(T, "note_", "varchar", 100, "N", "Note"));
		code.setIsPk("Y");
		code.setIsPkChange("Y");
		// The same column object is reused: it is marked as key with a key change and renamed, so
		// code_ becomes key_ and takes the key over from id_ and no_.
		code.setName("key_");
		DefaultColumn name = column(T, "name_", "varchar", 50, "N", "Name");
		// name_ keeps its definition, but isIndexChange with isIndex unset drops its index, while
		// note_ gains one.
		name.setIsIndexChange("Y");
		DefaultColumn note = column(T, "note_", "varchar", 100, "N", "Note");
		note.setIsIndex("Y");
		note.setIsIndexChange("Y");
		// Old names and new columns pair up by position.
		tableOperator.updateColumnBatch(T, Arrays.asList("code_", "name_", "note_"), Arrays.asList(code, name, note));
		assertEquals(Collections.singletonList("key_"), tableMeta.getPKColumns(T));
		code.setName("code_");
		// Renaming back passes the current name key_ as the old name, and the key follows the
		// column.
		tableOperator.updateColumn(T, "key_", code);
		assertEquals(Collections.singletonList("code_"), tableMeta.getPKColumns(T));
		Map<String, Column> columns = columns(T);
		assertEquals("N/Y/Y", columns.get("name_").getIsIndex() + "/" + columns.get("note_").getIsIndex() + "/" + columns.get("code_").getIsIndex());
		assertEquals("VARCHAR(100)/DECIMAL(10,2)/N", tableMeta.getColumnType(columns.get("note_")) + "/" + tableMeta.getColumnType(columns.get("qty_")) + "/"
				+ columns.get("qty_").getIsNull());
		// The comment holds a quote and backslashes, which must survive escaping into the DDL and
		// read back unchanged.
		tableOperator.updateTableComment(T, "It's C:\\orders\\");
		assertEquals("It's C:\\orders\\", tableMeta.getTableByName(T).getComment());

		Table child = new DefaultTable();
		child.setName(CHILD);
		child.addColumn(column(CHILD, "id_", "varchar", 32, "Y", null));
		child.addColumn(column(CHILD, "order_", "varchar", 20, "N", null));
		tableOperator.createTable(child);
		// Under dbType mysql the injected operator must be MySQLTableOperator for this cast to
		// pass.
		MySQLTableOperator operator = (MySQLTableOperator) tableOperator;
		// Links my_order.code_ to my_order_line.order_; the drop below relies on the constraint
		// being named fk_ plus the child table.
		operator.addForeignKey(T, CHILD, "code_", "order_");
		assertEquals("Y", columns(CHILD).get("order_").getIsFk());
		operator.dropForeignKey(CHILD, "fk_" + CHILD);
		assertEquals("N", columns(CHILD).get("order_").getIsFk());
		tableOperator.dropTable(CHILD);
		assertFalse(tableMeta.isTableExist(CHILD));
	}

	@Test
	void columnTypes() {
		// All cases use length 12: number grows by two digits with scale 2, int becomes BIGINT,
		// date and datetime map to DATETIME, and blob to VARCHAR(200).
		String[][] cases = { { "varchar", "VARCHAR(12)" }, { "number", "DECIMAL(14,2)" }, { "int", "BIGINT(12)" }, { "date", "DATETIME" },
				{ "datetime", "DATETIME" }, { "clob", "LONGTEXT" }, { "blob", "VARCHAR(200)" } };
		for (String[] c : cases) {
			assertEquals(c[1], tableMeta.getColumnType(column(T, "c", c[0], 12, "N", null)));
		}
		// At length 9, int stays INT.
		assertEquals("INT", tableMeta.getColumnType(column(T, "c", "int", 9, "N", null)));
		// A raw INT column from the server also maps to INT; the @AfterEach drop removes this
		// table.
		jdbcTemplate.execute("CREATE TABLE my_order (i_ INT)");
		assertEquals("INT", tableMeta.getColumnType(columns(T).get("i_")));
	}
}
