/*
 * Holds the current tenant id, the tenant map and the tenant-handling flags in
 * TransmittableThreadLocals, so the values can be passed on to child threads and to pool tasks
 * wrapped by the TTL library. Three static checks read tenant configuration switches from
 * application properties instead. A flag reads false unless it was set to true. clear() removes
 * every slot, and a pooled thread keeps its last values until that happens.
 */
package com.lc.ibps.base.saas.context;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.AppUtil;

import java.util.Map;

/**
 * 当前线程（可传递给子线程和线程池任务）的租户及租户处理标志。
 */
public class TenantContext {
	private static final ThreadLocal<String> TENANT_ID = new TransmittableThreadLocal<String>();
	private static final ThreadLocal<Map<String, Object>> TENANT = new TransmittableThreadLocal<Map<String, Object>>();
	/**
	 * Boolean flags may be unset (null), so every is* reader compares with Boolean.TRUE and treats
	 * null as false.
	 */
	private static final ThreadLocal<Boolean> IGNORE_ALL = new TransmittableThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> IGNORE_ONE = new TransmittableThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> NO_TENANT_IGNORE = new TransmittableThreadLocal<Boolean>();
	private static final ThreadLocal<Boolean> PORTAL_USER = new TransmittableThreadLocal<Boolean>();

	/**
	 * 是否启用租户：db.tenant.enabled（默认false）
	 */
	public static boolean isTenantEnabled() {
		return AppUtil.getProperty("db.tenant.enabled", Boolean.class, false);
	}

	/**
	 * 是否租户独立数据源：db.tenant.datasource.enabled（默认false）
	 */
	public static boolean isTenantDatasource() {
		return AppUtil.getProperty("db.tenant.datasource.enabled", Boolean.class, false);
	}

	/**
	 * 是否租户单数据源：db.tenant.datasource.single（默认false）
	 */
	public static boolean isTenantDatasourceSingle() {
		return AppUtil.getProperty("db.tenant.datasource.single", Boolean.class, false);
	}

	public static String getCurrentTenantId() {
		return TENANT_ID.get();
	}

	/**
	 * Null is accepted and makes getCurrentTenantId return null, just as if nothing had been set.
	 */
	public static void setCurrentTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	/**
	 * 当前租户信息（如 code）
	 */
	public static Object getTenant() {
		// The map stored by setTenant comes back typed as Object, so reading its entries needs a
		// cast.
		return TENANT.get();
	}

	public static void setTenant(Map<String, Object> tenant) {
		TENANT.set(tenant);
	}

	public static boolean isIgnoreAll() {
		return Boolean.TRUE.equals(IGNORE_ALL.get());
	}

	public static void setIgnoreAll(boolean ignore) {
		IGNORE_ALL.set(ignore);
	}

	public static boolean isIgnoreOne() {
		return Boolean.TRUE.equals(IGNORE_ONE.get());
	}

	/**
	 * 只对下一次处理忽略租户，用完后调用 clearIgnoreOne()
	 */
	public static void ignoreOne(boolean ignore) {
		// Setting false leaves a value in the slot, while clearIgnoreOne empties it; isIgnoreOne
		// reads false either way.
		IGNORE_ONE.set(ignore);
	}

	public static void clearIgnoreOne() {
		// remove() frees the slot instead of storing false, so nothing remains to be carried into
		// later tasks.
		IGNORE_ONE.remove();
	}

	public static boolean isNoTenantIgnore() {
		return Boolean.TRUE.equals(NO_TENANT_IGNORE.get());
	}

	public static void setNoTenantIgnore(boolean noTenantIgnore) {
		NO_TENANT_IGNORE.set(noTenantIgnore);
	}

	public static boolean isPortalUser() {
		return Boolean.TRUE.equals(PORTAL_USER.get());
	}

	public static void setPortalUser(boolean portalUser) {
		PORTAL_USER.set(portalUser);
	}

	/**
	 * 清空当前线程的租户及标志
	 */
	public static void clear() {
		// All six slots are removed here; a slot added above must also be removed in this method,
		// or it survives into the next task on a pooled thread.
		TENANT_ID.remove();
		TENANT.remove();
		IGNORE_ALL.remove();
		IGNORE_ONE.remove();
		NO_TENANT_IGNORE.remove();
		PORTAL_USER.remove();
	}
}
