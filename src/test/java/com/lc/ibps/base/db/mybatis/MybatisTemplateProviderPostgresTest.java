/*
 * Runs the shared provider cases under the postgres database type and adds two checks of its own.
 * The first checks which JDBC type name the provider picks for a value's class. The second parses
 * a temporary mapper file into the live MyBatis configuration. It then builds two
 * MybatisMapperRefresh instances over a file pattern matching that file, the first with its last
 * flag false and the second with it true. Between them it rewrites the file and reads back the
 * select's SQL to see which rewrite took effect.
 */
package com.lc.ibps.base.db.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.db.mybatis.spring.MybatisMapperRefresh;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

import example.HostTest;

@HostTest
@TestPropertySource(properties = { "db.dbType=postgres", "spring.application.name=lib-test-sql" })
class MybatisTemplateProviderPostgresTest extends MybatisTemplateProviderCases {
	@Autowired
	SqlSessionFactory sqlSessionFactory;

	@Test
	void createJdbcTypeByValueClass() {
		assertEquals("VARCHAR", provider.createJdbcType("a"));
		assertEquals("NUMERIC", provider.createJdbcType(1));
		assertEquals("NUMERIC", provider.createJdbcType(BigDecimal.ONE));
		assertEquals("TIMESTAMP", provider.createJdbcType(new Date()));
		// A null value gets VARCHAR, the same as a String.
		assertEquals("VARCHAR", provider.createJdbcType(null));
	}

	@Test
	void mapperRefreshReloadsAChangedFileOnlyWhenEnabled(@TempDir Path dir) throws Exception {
		Configuration configuration = sqlSessionFactory.getConfiguration();
		Path file = dir.resolve("sql_refresh.xml");
		// Modification times are set from this base, then 5 and 10 seconds ahead, so each rewrite
		// carries a later timestamp than the one before.
		long start = System.currentTimeMillis();
		writeMapper(file, 1, start);
		new XMLMapperBuilder(Files.newInputStream(file), configuration, file.toString(), configuration.getSqlFragments()).parse();
		String[] locations = { "file:" + dir + "/*.xml" };

		// With the last argument false, the rewrite to SELECT 2 must still be unseen after 1.5
		// seconds.
		new MybatisMapperRefresh(locations, configuration, 0, 1, false);
		writeMapper(file, 2, start + 5000);
		Thread.sleep(1500);
		assertEquals("SELECT 1", sql(configuration));

		new MybatisMapperRefresh(locations, configuration, 0, 1, true);
		writeMapper(file, 3, start + 10000);
		// Polls up to 50 times at 100 ms, about 5 seconds, until SELECT 3 appears; a null read
		// while the namespace is being reloaded just keeps the loop going.
		for (int i = 0; i < 50 && !"SELECT 3".equals(sql(configuration)); i++) {
			Thread.sleep(100);
		}
		assertEquals("SELECT 3", sql(configuration));
	}

	static void writeMapper(Path file, int value, long modified) throws Exception {
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n"
				+ "<mapper namespace=\"sql_refresh\"><select id=\"q\" resultType=\"int\">SELECT " + value + "</select></mapper>");
		// Set after writing, since the write itself stamps the file with the current time.
		file.toFile().setLastModified(modified);
	}

	static String sql(Configuration configuration) {
		// absent for a moment while the refresher reloads the namespace
		return configuration.hasStatement("sql_refresh.q", false) ? configuration.getMappedStatement("sql_refresh.q").getBoundSql(null).getSql().trim() : null;
	}
}
