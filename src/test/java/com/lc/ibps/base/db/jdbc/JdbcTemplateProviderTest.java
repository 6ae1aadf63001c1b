/*
 * Exercises the JDBC provider with PostgreSQL as the default data source and a local MariaDB
 * registered under the alias jdbcMaria. Each test starts with a fresh jdbc_item table in both
 * databases, and only the PostgreSQL one has a unique name column. The tests check alias lookup
 * and schema resolution, routing of the shared JdbcTemplate through DbContextHolder, and generated
 * keys on both databases. They also check all-or-nothing transactions for one-statement and
 * multi-statement batches, including failing callbacks, and parameter binding in batch updates and
 * queries.
 */
package com.lc.ibps.base.db.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.test.context.TestPropertySource;

import example.HostTest;

/**
 * JdbcTemplateProvider on PostgreSQL, with the local MariaDB as the host's extra data source "jdbcMaria".
 */
@HostTest
@TestPropertySource(properties = { "db.dbType=postgres", "spring.application.name=lib-test-jdbc",
		"example.extra-datasources.jdbcMaria.url=jdbc:mariadb://127.0.0.1:3306/test",
		"example.extra-datasources.jdbcMaria.username=root" })
class JdbcTemplateProviderTest {
	private static final String INSERT = "insert into jdbc_item(name) values(?)";

	@Autowired
	private JdbcTemplateProvider provider;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private DynamicDataSource dataSource;

	@BeforeEach
	void createTables() {
		// Drops first so a table left behind by an aborted run does not break the create.
		dropTables();
		jdbcTemplate.execute("create table jdbc_item(id serial primary key, name varchar(20) not null unique)");
		// MariaDB's table has no unique constraint, so the duplicate-key cases use only
		// PostgreSQL.
		provider.getJdbcTemplate("jdbcMaria").execute("create table jdbc_item(id int auto_increment primary key, name varchar(20))");
	}

	@AfterEach
	void dropTables() {
		jdbcTemplate.execute("drop table if exists jdbc_item");
		provider.getJdbcTemplate("jdbcMaria").execute("drop table if exists jdbc_item");
	}

	@Test
	void listenerRegistersDataSourcesUnderTheirAliases() {
		// The default data source is keyed dataSourceDef and the extra one is keyed by its
		// configured alias.
		assertEquals(Set.of("dataSourceDef", "jdbcMaria"), dataSource.getResolvedDataSources().keySet());
		assertTrue(version(provider.getJdbcTemplate("jdbcMaria")).contains("MariaDB"));
		// An empty alias selects the default data source.
		assertTrue(version(provider.getJdbcTemplate("")).contains("PostgreSQL"));
		assertEquals("test", DbUtil.getDBSchemaByAlias("jdbcMaria"));
		// The schema for MariaDB is the database named in its URL; PostgreSQL's default gives
		// public.
		assertEquals("public", DbUtil.getDBSchemaByAlias(""));
		// An unknown alias raises BaseException instead of yielding a template.
		assertThrows(BaseException.class, () -> provider.getJdbcTemplate("jdbcMissing"));
	}

	@Test
	void dbContextHolderRoutesTheDynamicDataSource() {
		// Routes the same injected JdbcTemplate to MariaDB and makes the current type report mysql
		// until it is cleared.
		DbContextHolder.setDataSource("jdbcMaria", "mysql");
		try {
			assertTrue(version(jdbcTemplate).contains("MariaDB"));
			assertEquals("mysql", DbUtil.getCurDBtype());
		} finally {
			// Cleared in finally so a failed assertion does not leave later tests routed to
			// MariaDB.
			DbContextHolder.clearDataSource();
		}
		assertTrue(version(jdbcTemplate).contains("PostgreSQL"));
		assertEquals("postgres", DbUtil.getCurDBtype());
	}

	@Test
	void insertReturnsTheGeneratedKey() {
		jdbcTemplate.update(INSERT, "a");
		// Row a took id 1, so the provider's insert returns 2; MariaDB's auto_increment gives the
		// same.
		assertEquals(2, provider.insertAndGetAutoIncrementId(jdbcTemplate, INSERT, new Object[] { "b" }));
		JdbcTemplate maria = provider.getJdbcTemplate("jdbcMaria");
		maria.update(INSERT, "a");
		assertEquals(2, provider.insertAndGetAutoIncrementId(maria, INSERT, new Object[] { "b" }));
	}

	@Test
	void transactionsCommitOrRollBackWhole() {
		provider.executeSqlInTranscation(INSERT, rows("a", "b"));
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		sqls.put("update jdbc_item set name = ? where name = ?", List.<Object[]>of(new Object[] { "c", "b" }));
		sqls.put(INSERT, rows("d"));
		// The update turns b into c and the insert adds d, giving a, c, d.
		provider.executeSqlsInTranscation(sqls);
		assertEquals(List.of("a", "c", "d"), names());

		// Replacing a LinkedHashMap entry keeps its position, so the update renaming c to x runs
		// first and then the insert of the duplicate a fails.
		sqls.put("update jdbc_item set name = ? where name = ?", List.<Object[]>of(new Object[] { "x", "c" }));
		sqls.put(INSERT, rows("e", "a"));
		RuntimeException failed = assertThrows(RuntimeException.class, () -> provider.executeSqlsInTranscation(sqls));
		// The DuplicateKeyException arrives wrapped in a RuntimeException, and the earlier update
		// is undone with it, as the last assertion shows.
		assertInstanceOf(DuplicateKeyException.class, failed.getCause());
		// Single-statement batch: f alone would succeed, but a is a duplicate, so neither row
		// stays.
		assertThrows(RuntimeException.class, () -> provider.executeSqlInTranscation(INSERT, rows("f", "a")));
		IllegalStateException thrown = new IllegalStateException("execution failed");
		// A throwing callback also rolls back the insert of g, and its exception becomes the
		// cause.
		failed = assertThrows(RuntimeException.class, () -> provider.executeSqlInTranscation(INSERT, rows("g"), v -> {
			throw thrown;
		}));
		assertEquals(thrown, failed.getCause());
		failed = assertThrows(RuntimeException.class, () -> provider.executeSqlsInTranscation(Map.of(INSERT, rows("h")), v -> {
			throw thrown;
		}));
		assertEquals(thrown, failed.getCause());
		// The same rows as before the failures, so no failing batch left anything behind.
		assertEquals(List.of("a", "c", "d"), names());
	}

	@Test
	void batchUpdateAndQueriesBindParameters() {
		provider.batchUpdate(INSERT, rows("a", "b"));
		// Varargs bind the ? placeholder; id 2 is b because serial ids start at 1 in the fresh
		// table.
		SqlRowSet rowSet = provider.queryForRowSet("select name from jdbc_item where id = ?", 2);
		assertTrue(rowSet.next());
		assertEquals("b", rowSet.getString("name"));
		// PostgreSQL's serial id comes back as the Integer 1.
		assertEquals(1, provider.queryForMap("select id from jdbc_item where name = ?", "a").get("id"));
		assertEquals(List.of("b"), provider.query((rs, i) -> rs.getString(1), "select name from jdbc_item where id > ?", 1));
	}

	private List<String> names() {
		return jdbcTemplate.queryForList("select name from jdbc_item order by name", String.class);
	}

	private static List<Object[]> rows(String... names) {
		// Wraps each name as a one-element parameter row.
		return Arrays.stream(names).map(name -> new Object[] { name }).toList();
	}

	private static String version(JdbcTemplate template) {
		return template.queryForObject("select version()", String.class);
	}
}
