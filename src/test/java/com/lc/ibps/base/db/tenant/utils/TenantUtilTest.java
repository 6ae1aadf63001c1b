/*
 * Checks how TenantUtil picks tenant strategies and the tenant provider, and fills tenant
 * templates, without starting the host. Strategies are chosen by default, by the current data
 * source's database type, or by class name, with fallback to the default. An empty context class
 * loader makes every loader fail or return null. OtherDbService is the extra strategy found for
 * database type lib_tn.
 */
package com.lc.ibps.base.db.tenant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.tenant.TenancyTest;
import com.lc.ibps.base.db.tenant.spi.impl.DefaultSpiTenantService;
import com.lc.ibps.base.framework.model.OperatorParamter;

import org.junit.jupiter.api.Test;

class TenantUtilTest {

	@Test
	void servicesLoadByDbTypeByClassNameAndByDefault() {
		assertEquals(DefaultSpiTenantService.class, TenantUtil.SpiTenantUtil.loadDefault().getClass());
		assertEquals(DefaultSpiTenantService.class, TenantUtil.SpiTenantUtil.load().getClass());
		// An unknown class name falls back to the default service instead of failing.
		assertEquals(DefaultSpiTenantService.class, TenantUtil.SpiTenantUtil.loadByClassName("com.example.Missing").getClass());
		assertEquals(OtherDbService.class, TenantUtil.SpiTenantUtil.loadByClassName(OtherDbService.class.getName()).getClass());
		assertEquals(TenancyTest.Provider.class, TenantUtil.SpiTenantProviderUtil.load().getClass());
		// A current data source with database type lib_tn makes load() choose the strategy whose
		// getDbType matches, OtherDbService.
		DbContextHolder.setDataSource(null, "lib_tn");
		try {
			assertEquals(OtherDbService.class, TenantUtil.SpiTenantUtil.load().getClass());
		} finally {
			// Clearing the holder keeps the lib_tn type from leaking into other tests on this
			// thread.
			DbContextHolder.clearDataSource();
		}
	}

	@Test
	void noListedImplementationIsAnError() {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A loader with no parent finds no service listings, so the loaders throw
		// IllegalStateException; loadByClassName with false returns null instead.
		thread.setContextClassLoader(new ClassLoader(null) {
		});
		try {
			assertThrows(IllegalStateException.class, TenantUtil.SpiTenantUtil::loadDefault);
			assertThrows(IllegalStateException.class, TenantUtil.SpiTenantUtil::load);
			assertNull(TenantUtil.SpiTenantUtil.loadByClassName(DefaultSpiTenantService.class.getName(), false));
			assertThrows(IllegalStateException.class, TenantUtil.SpiTenantProviderUtil::load);
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	void templateGetsTheTenantId() {
		OperatorParamter[] none = new OperatorParamter[0];
		assertEquals("INSERT INTO t VALUES ('t1')", TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId("t1", "INSERT INTO t VALUES ('{{tenantId}}')", none));
		// A blank tenant id yields null rather than a statement with an empty id.
		assertNull(TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(" ", "INSERT INTO t VALUES ('{{tenantId}}')", none));
	}

	/**
	 * A second strategy, for a database type of its own.
	 */
	public static class OtherDbService extends DefaultSpiTenantService {
		@Override
		public boolean isDefault() {
			return false;
		}

		@Override
		public String getDbType() {
			return "lib_tn";
		}
	}
}
