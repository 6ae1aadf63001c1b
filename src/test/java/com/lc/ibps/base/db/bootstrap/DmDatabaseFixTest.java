/*
 * Checks the DM date fix on an in-memory H2 database in Oracle mode, with dictionary views loaded
 * from a script. The start-up run has already turned the DATE column of the DM_FIX table created
 * by init-sql into TIMESTAMP(6) and left TIMESTAMP(3) and the other types alone. With
 * com.lc.db.dm.fix set to false, a later run leaves a new DATE column unchanged.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import example.HostTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

/**
 * The DM fix on the Oracle stand-in (H2 in Oracle mode with stubs/oracle/dictionary.sql): DM_FIX exists before start.
 */
@HostTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestPropertySource(properties = { "db.dbType=dm", "spring.application.name=lib-test-dm",
		"example.datasource.url=jdbc:h2:mem:lib_dm;MODE=Oracle;DB_CLOSE_DELAY=-1", "example.datasource.scripts=file:stubs/oracle/dictionary.sql",
		"example.datasource.init-sql=CREATE TABLE DM_FIX (ID_ VARCHAR2(10), D_ DATE, TS_ TIMESTAMP(3), N_ NUMBER(5))" })
class DmDatabaseFixTest {
	@Autowired
	private DmDatabaseFixInitializable dmFix;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private ConfigurableEnvironment env;

	@AfterAll
	void dropTables() {
		jdbcTemplate.execute("DROP TABLE IF EXISTS DM_FIX");
		jdbcTemplate.execute("DROP TABLE IF EXISTS DM_OFF");
	}

	@Test
	void startAltersEachRealDateToTimestamp() {
		// The columns are ID_, D_, TS_ and N_ in order, and only D_ changed.
		assertEquals(List.of("VARCHAR2", "TIMESTAMP(6)", "TIMESTAMP(3)", "NUMBER"), types("DM_FIX"));
	}

	@Test
	void switchedOffItDoesNothing() {
		jdbcTemplate.execute("CREATE TABLE DM_OFF (D_ DATE)");
		// Added first so this false wins over every other source; it stays in the environment for
		// the rest of the class.
		env.getPropertySources().addFirst(new MapPropertySource("dm-fix-off", Map.of("com.lc.db.dm.fix", "false")));
		dmFix.initialize();
		assertEquals(List.of("DATE"), types("DM_OFF"));
	}

	private List<String> types(String table) {
		// Column types in column order, read from the Oracle-style dictionary view.
		return jdbcTemplate.queryForList("select DATA_TYPE from USER_TAB_COLUMNS where TABLE_NAME = ? order by COLUMN_ID", String.class, table);
	}
}
