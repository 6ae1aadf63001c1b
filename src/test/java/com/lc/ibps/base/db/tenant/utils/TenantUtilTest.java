package com.lc.ibps.base.db.tenant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.db.tenant.spi.impl.DefaultSpiTenantService;

import org.junit.jupiter.api.Test;

class TenantUtilTest {

	@Test
	void defaultServiceIsLoadedFromServiceFile() {
		assertEquals(DefaultSpiTenantService.class, TenantUtil.SpiTenantUtil.loadDefault().getClass());
		assertEquals(DefaultSpiTenantService.class, TenantUtil.SpiTenantUtil.load().getClass());
		assertEquals(DefaultSpiTenantService.class, TenantUtil.SpiTenantUtil.loadByClassName("com.example.Missing").getClass());
	}
}
