/*
 * Checks the upgrade runner against a fresh PostgreSQL schema in which the db_upgrade_record table
 * is created first. Each script under sql/upgrade/postgres is recorded by the SHA-256 of its UTF-8
 * text. A successful script gets an empty cause and is not run again. A failing script stores its
 * stack trace as the cause. Editing a script's text makes it run once more.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;

import example.HostTest;

@HostTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestPropertySource(properties = { "db.dbType=postgres", "spring.application.name=lib-test-boot", "com.lc.db.upgrade=true",
		"example.datasource.url=jdbc:postgresql://127.0.0.1:5432/test?currentSchema=lib_boot_up",
		"example.datasource.init-sql=DROP SCHEMA IF EXISTS lib_boot_up CASCADE; CREATE SCHEMA lib_boot_up",
		"example.datasource.scripts=classpath:sql/auto/postgres/ddl/db_upgrade_record.sql" })
class DatabaseUpgradeInitializableTest {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private DatabaseUpgradeInitializable upgrade;

	@Test
	void runsEachScriptOnceAndAgainWhenItsTextChanges() throws Exception {
		Path dml = script("dml/lib_boot_up.sql");
		String bad = sha256(script("ddl/lib_boot_bad.sql"));
		List<String> good = List.of(sha256(script("ddl/lib_boot_up.sql")), sha256(dml));
		// the start-up run: the DML's row needs the DDL's table; the failed script is recorded with its trace
		for (int run = 0; run < 2; run++) {
			assertEquals(1, count("SELECT count(*) FROM lib_boot_up"));
			for (String sha : good) {
				assertEquals(1, count("SELECT count(*) FROM db_upgrade_record WHERE sha256_ = ? AND cause_ = ''", sha));
			}
			String cause = jdbcTemplate.queryForObject("SELECT cause_ FROM db_upgrade_record WHERE sha256_ = ?", String.class, bad);
			// The cause names the missing table and holds tab-prefixed at frames, so the whole
			// stack trace is stored, not just the message.
			assertTrue(cause.contains("lib_boot_missing") && cause.contains("\tat "), cause);
			// Runs the upgrade again before the second pass, whose identical assertions show that
			// no script ran twice.
			upgrade.initialize();
		}

		String text = Files.readString(dml);
		try {
			// Appending a comment changes the file's hash, so the next run treats it as a new
			// script and its insert adds a second row.
			Files.writeString(dml, text + "-- changed\n");
			upgrade.initialize();
			assertEquals(2, count("SELECT count(*) FROM lib_boot_up"));
			// The new hash is recorded once.
			assertEquals(1, count("SELECT count(*) FROM db_upgrade_record WHERE sha256_ = ?", sha256(dml)));
		} finally {
			// Restores the text so the class-path copy is the same for later runs.
			Files.writeString(dml, text);
		}
	}

	@AfterAll
	void dropSchema() {
		jdbcTemplate.execute("DROP SCHEMA IF EXISTS lib_boot_up CASCADE");
	}

	private int count(String sql, Object... args) {
		return jdbcTemplate.queryForObject(sql, Integer.class, args);
	}

	private static Path script(String name) throws Exception {
		// Resolves the script on the test class path; Paths.get from the URI works only for a
		// plain file, which the write below also needs.
		return Paths.get(DatabaseUpgradeInitializableTest.class.getResource("/sql/upgrade/postgres/" + name).toURI());
	}

	private static String sha256(Path file) throws Exception {
		// Lowercase hex of the SHA-256 of the UTF-8 text, the form the runner's records are
		// expected to hold.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readString(file).getBytes(StandardCharsets.UTF_8)));
	}
}
