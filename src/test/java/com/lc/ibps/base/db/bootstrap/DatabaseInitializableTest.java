/*
 * Runs the schema bootstrap against a PostgreSQL schema that the host's init-sql drops and
 * recreates. The methods run in name order on one shared instance, so a_ sees what the start-up
 * run left behind and b_ builds on a_'s table. The initializer runs DDL and then DML only on a
 * schema with no tables. It does nothing when disabled or when another holder owns its Redisson
 * lock. It reports a failing script as a BaseException whose cause carries the SQL-initialize
 * error code.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.table.ITableMeta;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.context.TestPropertySource;

import example.HostTest;

@HostTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.MethodName.class)
@TestPropertySource(properties = { "db.dbType=postgres", "spring.application.name=lib-test-boot",
		"example.datasource.url=jdbc:postgresql://127.0.0.1:5432/test?currentSchema=lib_boot_init",
		"example.datasource.init-sql=DROP SCHEMA IF EXISTS lib_boot_init CASCADE; CREATE SCHEMA lib_boot_init",
		"com.lc.db.mybatis.database.initialize.expire-time=200" })
class DatabaseInitializableTest {
	// Counts the tables in the test schema; pg_tables does not list views, which the last step of
	// b_ relies on.
	private static final String TABLES = "SELECT count(*) FROM pg_tables WHERE schemaname = 'lib_boot_init'";

	@Autowired
	private Environment env;
	@Autowired
	private ITableMeta tableMeta;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private RedissonClient redissonClient;
	@Autowired
	private DatabaseUpgradeInitializable upgrade;

	@Test
	void a_runsDdlThenDmlOnEmptySchemaOnly() {
		// the start-up run on the empty schema: the DML row needs the DDL's table
		assertEquals(1, count("SELECT count(*) FROM lib_boot_item WHERE name_ = 'first'"));
		// Running the initializer again on a schema that now has a table changes nothing, so the
		// single row stays single.
		new DatabaseInitializable(env, tableMeta, jdbcTemplate, redissonClient);
		assertEquals(1, count("SELECT count(*) FROM lib_boot_item"));
		// com.lc.db.upgrade is off: the upgrade does nothing
		upgrade.initialize();
		assertEquals(1, count(TABLES));
	}

	@Test
	void b_skipsWhenDisabledOrLockedAndFailsOnBadScript() throws Exception {
		// Dropping the only table makes the schema empty again, so each construction below would
		// initialize it if allowed.
		jdbcTemplate.execute("DROP TABLE lib_boot_item");
		new DatabaseInitializable(new MockEnvironment().withProperty("com.lc.db.mybatis.database.initialize.enabled", "false"),
				tableMeta, jdbcTemplate, redissonClient);
		// Disabled by property: no table appears.
		assertEquals(0, count(TABLES));

		RLock lock = redissonClient.getLock("database.auto.create.lib-test-boot");
		// Takes the lock for 30 seconds under thread id -42, so the initializer running on this
		// thread finds it held by someone else.
		lock.lockAsync(30, TimeUnit.SECONDS, -42L).get();
		try {
			new DatabaseInitializable(env, tableMeta, jdbcTemplate, redissonClient);
		} finally {
			// forceUnlock is needed because the lock belongs to thread id -42, not to the test
			// thread, so a plain unlock would not release it.
			lock.forceUnlock();
		}
		// With the lock held elsewhere, initialization was skipped and the schema stays empty.
		assertEquals(0, count(TABLES));

		// a view is no table, so the schema still counts as empty, but the DDL cannot create its table
		jdbcTemplate.execute("CREATE VIEW lib_boot_item AS SELECT 1 AS id_");
		BaseException e = assertThrows(BaseException.class, () -> new DatabaseInitializable(env, tableMeta, jdbcTemplate, redissonClient));
		// The thrown exception wraps a second BaseException, and that inner one carries the
		// ERROR_SQL_INITIALIZE code.
		assertEquals(StateEnum.ERROR_SQL_INITIALIZE.getCode(), ((BaseException) e.getCause()).getCode());
	}

	@AfterAll
	void dropSchema() {
		jdbcTemplate.execute("DROP SCHEMA IF EXISTS lib_boot_init CASCADE");
	}

	private int count(String sql) {
		return jdbcTemplate.queryForObject(sql, Integer.class);
	}
}
