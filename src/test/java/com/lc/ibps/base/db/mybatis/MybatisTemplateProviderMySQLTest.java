/*
 * Runs the shared MybatisTemplateProviderCases tests in a Spring context configured with the mysql
 * database type.
 */
package com.lc.ibps.base.db.mybatis;

import org.springframework.test.context.TestPropertySource;

import example.HostTest;

@HostTest
@TestPropertySource(properties = { "db.dbType=mysql", "spring.application.name=lib-test-sql" })
class MybatisTemplateProviderMySQLTest extends MybatisTemplateProviderCases {
}
