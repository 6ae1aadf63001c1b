/*
 * Checks how TenantSqlScriptUtil puts a schema in front of table names, both in DML and in DDL,
 * index and comment statements. Recognised keywords are rewritten in upper case, while the rest of
 * the statement keeps its case. Where a {{schemaName}} placeholder is present, it is replaced in
 * place. A blank schema leaves the statement unchanged.
 */
package com.lc.ibps.base.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TenantSqlScriptUtilTest {

	@Test
	void dmlStatementsGetTheSchemaBeforeEachTable() {
		// Every table after FROM or JOIN is qualified, and the join keywords come back
		// upper-cased, while aliases and the ON clause stay as written.
		assertEquals("select u.id FROM s1.t_user u LEFT JOIN s1.t_org o on u.org_id = o.id",
				TenantSqlScriptUtil.formatSchemaForDML("select u.id from t_user u left join t_org o on u.org_id = o.id", "s1"));
		assertEquals("INSERT INTO s1.t_user(id) values(?)", TenantSqlScriptUtil.formatSchemaForDML("insert into t_user(id) values(?)", "s1"));
		assertEquals("UPDATE s1.t_user set name = ?", TenantSqlScriptUtil.formatSchemaForDML("update t_user set name = ?", "s1"));
		// A blank schema leaves the SQL exactly as given, lower case included.
		assertEquals("select * from t_user", TenantSqlScriptUtil.formatSchemaForDML("select * from t_user", " "));
	}

	@Test
	void ddlIndexAndCommentStatementsGetTheSchema() {
		assertEquals("CREATE TABLE s1.t_user (id int)", TenantSqlScriptUtil.formatSchemaForDDL("create table t_user (id int)", "s1"));
		assertEquals("CREATE INDEX idx_user ON s1.t_user(name)", TenantSqlScriptUtil.formatSchemaForDDL("create index idx_user on t_user(name)", "s1"));
		// A statement with the placeholder only gets it replaced, so grant, select, on and to keep
		// their lower case.
		assertEquals("grant select on s1.t_user to r", TenantSqlScriptUtil.formatSchemaForDDL("grant select on {{schemaName}}.t_user to r", "s1"));
		assertEquals("create table s1.t_a as select * from s1.t_b", TenantSqlScriptUtil.formatSchemaForDDL("create table {{schemaName}}.t_a as select * from {{schemaName}}.t_b", "s1"));
		// formatSchema fills the placeholder in each statement of a multi-statement string.
		assertEquals("alter table s1.t_a; update s1.t_a", TenantSqlScriptUtil.formatSchema("alter table {{schemaName}}.t_a; update {{schemaName}}.t_a", "s1"));
		assertEquals("COMMENT ON TABLE s1.t_user IS 'u'", TenantSqlScriptUtil.formatSchema("comment on table t_user IS 'u'", "s1"));
		assertEquals("COMMENT ON COLUMN s1.t_user.name IS 'n'", TenantSqlScriptUtil.formatSchema("comment on column t_user.name IS 'n'", "s1"));
		assertEquals("CREATE UNIQUE INDEX uk_user ON s1.t_user(name)", TenantSqlScriptUtil.formatSchema("create unique index uk_user on t_user(name)", "s1"));
		// The drop form with ON table is qualified like CREATE INDEX.
		assertEquals("DROP INDEX idx_user ON s1.t_user", TenantSqlScriptUtil.formatSchema("drop index idx_user on t_user", "s1"));
	}
}
