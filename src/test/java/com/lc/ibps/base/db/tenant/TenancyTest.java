/*
 * Exercises multi-tenancy on PostgreSQL, with the host-defined Provider at the end of the file
 * resolving each tenant to a schema and a schema type. Before each test every schema is recreated
 * empty with an upgrade record table; after each test the tenant context is cleared and the
 * schemas are dropped. Tenant-aware work goes through ITableOperator, ITableMeta, IIndexOperator
 * and JdbcTemplateProvider. Checks run through the plain JdbcTemplate with schema-qualified names,
 * which these tests use outside any tenant. The tests cover four things: DDL and DML landing in a
 * tenant's own schema, row filtering by tenant_id_ with an ignored table, refusal of work with no
 * tenant, and the upgrade running once per schema.
 */
package com.lc.ibps.base.db.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.bootstrap.DatabaseUpgradeInitializable;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.spi.SpiTenantProviderService;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.net.URL;
import java.util.List;
import java.util.Map;

import example.HostTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.test.context.TestPropertySource;

/**
 * Tenancy on PostgreSQL: tenants a and b each have a schema, tenant t shares the default schema by tenant_id_.
 */
@HostTest
@TestPropertySource(properties = { "db.dbType=postgres", "spring.application.name=lib-test-tenant", "db.tenant.enabled=true",
		"db.tenant.ignore.tables=tn_free", "example.datasource.url=jdbc:postgresql://127.0.0.1:5432/test?currentSchema=lib_tn_main",
		"example.datasource.username=postgres", "example.datasource.init-sql=CREATE SCHEMA IF NOT EXISTS lib_tn_main" })
public class TenancyTest {
	// These are the main schema followed by the two tenant schemas that Provider.getSchemas lists;
	// the upgrade test checks all three.
	private static final List<String> SCHEMAS = List.of("lib_tn_main", "lib_tn_a", "lib_tn_b");

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private JdbcTemplateProvider provider;
	@Autowired
	private ITableOperator tableOperator;
	@Autowired
	private ITableMeta tableMeta;
	@Autowired
	private IIndexOperator indexOperator;

	@BeforeEach
	void createSchemas() {
		for (String s : SCHEMAS) {
			// Drop and recreate with CASCADE so no table from an earlier test survives; each
			// schema also gets the db_upgrade_record table that the upgrade writes to.
			jdbc.execute("DROP SCHEMA IF EXISTS " + s + " CASCADE; CREATE SCHEMA " + s + "; CREATE TABLE " + s
					+ ".db_upgrade_record (sha256_ VARCHAR(64), time_ TIMESTAMP, cause_ TEXT)");
		}
	}

	@AfterEach
	void dropSchemas() {
		// The tenant id lives in TenantContext, and clearing it keeps one test's tenant from
		// leaking into the next; blankTenantIsRefusedUnlessIgnored relies on no tenant being set.
		TenantContext.clear();
		jdbc.execute("DROP SCHEMA IF EXISTS " + String.join(", ", SCHEMAS) + " CASCADE");
	}

	// Runs on the plain JdbcTemplate, which the setup methods use with no tenant set, so its
	// queries name schemas explicitly rather than relying on tenant routing.
	private int count(String sql) {
		return jdbc.queryForObject(sql, Integer.class);
	}

	@Test
	void schemaTenantWorksInItsOwnSchema() throws Exception {
		// Provider maps tenant a to schema lib_tn_a with schema type "schema".
		TenantContext.setCurrentTenantId("a");
		Table table = new DefaultTable();
		table.setName("tn_doc");
		table.setComment("Doc");
		for (String name : new String[] { "id_", "name_" }) {
			DefaultColumn column = new DefaultColumn();
			column.setName(name);
			column.setColumnType("varchar");
			column.setCharLen(20);
			column.setIsPk("id_".equals(name) ? "Y" : "N");
			column.setIsIndex("name_".equals(name) ? "Y" : "N");
			column.setTableName("tn_doc");
			column.setIsNull("Y");
			column.setComment(name);
			table.addColumn(column);
		}
		tableOperator.createTable(table);
		assertEquals(1, count("SELECT count(*) FROM pg_tables WHERE schemaname = 'lib_tn_a' AND tablename = 'tn_doc'"));
		assertEquals(0, count("SELECT count(*) FROM pg_tables WHERE schemaname = 'lib_tn_main' AND tablename = 'tn_doc'"));
		// Attribute 2 of tn_doc is name_, and each column's comment was set to its own name.
		assertEquals("name_", jdbc.queryForObject("SELECT col_description('lib_tn_a.tn_doc'::regclass, 2)", String.class));
		assertEquals(Map.of("tn_doc", "Doc"), tableMeta.getTablesByName("tn_doc"));
		// The index created for name_ is expected to be named idx_tn_doc_name_, following
		// idx_<table>_<column>.
		String index = "SELECT count(*) FROM pg_indexes WHERE schemaname = 'lib_tn_a' AND indexname = 'idx_tn_doc_name_'";
		assertEquals(1, count(index));
		indexOperator.dropIndex("tn_doc", "idx_tn_doc_name_");
		assertEquals(0, count(index));

		provider.batchUpdate("INSERT INTO tn_doc (id_, name_) VALUES (?, ?)", List.<Object[]>of(new Object[] { "1", "x" }, new Object[] { "2", "y" }));
		assertEquals("x", provider.queryForMap("SELECT name_ FROM tn_doc WHERE id_ = ?", "1").get("name_"));
		SqlRowSet rows = provider.queryForRowSet("SELECT count(*) AS c FROM tn_doc");
		assertTrue(rows.next());
		assertEquals(2, rows.getInt("c"));
		assertEquals(2, count("SELECT count(*) FROM lib_tn_a.tn_doc"));

		TenantContext.setCurrentTenantId("b");
		// Tenant b resolves to lib_tn_b, where tn_doc does not exist, so the lookup comes back
		// empty.
		assertTrue(tableMeta.getTablesByName("tn_doc").isEmpty());
		// Switch back to a first; otherwise the drop would target b's schema.
		TenantContext.setCurrentTenantId("a");
		tableOperator.dropTable("tn_doc");
		assertEquals(0, count("SELECT count(*) FROM pg_tables WHERE schemaname = 'lib_tn_a' AND tablename = 'tn_doc'"));
	}

	@Test
	void tableTenantFiltersAndFillsTenantColumnExceptOnIgnoredTables() {
		// Created in the main schema with no tenant; tn_row is seeded with a row for another
		// tenant, and tn_free is listed in db.tenant.ignore.tables.
		jdbc.execute("CREATE TABLE tn_row (id_ VARCHAR(10), tenant_id_ VARCHAR(10)); INSERT INTO tn_row VALUES ('0', 'other');"
				+ "CREATE TABLE tn_free (id_ VARCHAR(10)); INSERT INTO tn_free VALUES ('0')");
		// Tenant t has an empty schema name and schema type "table", so it shares the main schema
		// and is separated by tenant_id_.
		TenantContext.setCurrentTenantId("t");
		provider.batchUpdate("INSERT INTO tn_row (id_) VALUES (?)", List.<Object[]>of(new Object[] { "1" }));
		SqlRowSet rows = provider.queryForRowSet("SELECT id_, tenant_id_ FROM tn_row");
		assertTrue(rows.next());
		assertEquals("1", rows.getString("id_"));
		assertEquals("t", rows.getString("tenant_id_"));
		// The seeded 'other' row is filtered out, leaving only t's row.
		assertFalse(rows.next());

		provider.batchUpdate("INSERT INTO tn_free (id_) VALUES (?)", List.<Object[]>of(new Object[] { "1" }));
		// The ignored table is neither filtered nor filled, so the seeded row counts too: 1 + 1 =
		// 2, and PostgreSQL returns count(*) as a Long.
		assertEquals(2L, provider.queryForMap("SELECT count(*) AS c FROM tn_free").get("c"));
		// Whether a tenant_id_ condition is added depends on the table: act_ge_property gets none,
		// while act_x gets tenant_id_ = 't'.
		assertFalse(TenantUtil.TenantSchemaDmlUtil.createTenantSql("t", "SELECT * FROM act_ge_property").contains("tenant_id_"));
		assertTrue(TenantUtil.TenantSchemaDmlUtil.createTenantSql("t", "SELECT * FROM act_x").contains("tenant_id_ = 't'"));
	}

	@Test
	void blankTenantIsRefusedUnlessIgnored() {
		// With no tenant set, even a query that touches no table is refused with ERROR_TENANT_NO.
		BaseException e = assertThrows(BaseException.class, () -> provider.queryForMap("SELECT 1 AS one"));
		assertEquals(StateEnum.ERROR_TENANT_NO.getCode(), e.getCode());
		TenantContext.setNoTenantIgnore(true);
		assertEquals(1, provider.queryForMap("SELECT 1 AS one").get("one"));
	}

	@Test
	void upgradeRunsEachScriptOncePerTenantSchema(@Autowired DatabaseUpgradeInitializable upgrade, @Autowired ConfigurableEnvironment env) {
		// addFirst gives the upgrade switch precedence over every other property source.
		env.getPropertySources().addFirst(new MapPropertySource("tn", Map.of("com.lc.db.upgrade", "true")));
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// the scripts of this test only: sql/upgrade/postgres/{ddl,dml} -> tn_upgrade/{ddl,dml}
		thread.setContextClassLoader(new ClassLoader(loader) {
			@Override
			public URL getResource(String name) {
				return super.getResource(name.replace("sql/upgrade/postgres/", "tn_upgrade/"));
			}
		});
		TenantContext.setNoTenantIgnore(true);
		try {
			upgrade.initialize();
			upgrade.initialize();
		} finally {
			thread.setContextClassLoader(loader);
		}
		for (String s : SCHEMAS) {
			assertEquals(1, count("SELECT count(*) FROM " + s + ".tn_up"));
			assertEquals(2, count("SELECT count(*) FROM " + s + ".db_upgrade_record WHERE cause_ = ''"));
		}
	}

	/**
	 * The host's tenant provider in these tests.
	 */
	public static class Provider implements SpiTenantProviderService {
		@Override
		public boolean isDefault() {
			return false;
		}

		@Override
		public String getSchemaName(String tenantId, String providerId) {
			// An empty schema name for t keeps that tenant in the main schema; any other id maps
			// to lib_tn_<id>, so a becomes lib_tn_a.
			return "t".equals(tenantId) ? "" : "lib_tn_" + tenantId;
		}

		@Override
		public String getDsAlias(String tenantId, String providerId) {
			return "";
		}

		@Override
		public String getSchemaType(String tenantId, String providerId) {
			return "t".equals(tenantId) ? "table" : "schema";
		}

		@Override
		public OperatorParamter[] getSchemas(String providerId) {
			// Lists the tenant schemas on the dataSourceDef data source that schema-wide work,
			// such as the upgrade, walks in addition to the main schema.
			return new OperatorParamter[] { new OperatorParamter("dataSourceDef", "lib_tn_a"), new OperatorParamter("dataSourceDef", "lib_tn_b") };
		}
	}
}
