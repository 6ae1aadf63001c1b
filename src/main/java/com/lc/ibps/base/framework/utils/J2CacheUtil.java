/*
 * Loads the J2Cache configuration when an instance is created and shares it through static
 * accessors; before that, or if the resource is absent, isCaching is false and the getter returns
 * null.
 */
package com.lc.ibps.base.framework.utils;

import java.io.IOException;

import net.oschina.j2cache.J2CacheConfig;

/**
 * J2Cache配置。宿主应用把它注册为bean "j2CacheUtil"，创建时类路径上有 /j2cache.properties 即加载。
 */
public class J2CacheUtil {
	private static final String CONFIG_RESOURCE = "/j2cache.properties";
	private static J2CacheConfig j2CacheConfig;

	public J2CacheUtil() throws IOException {
		if (J2CacheUtil.class.getResource(CONFIG_RESOURCE) != null) {
			j2CacheConfig = J2CacheConfig.initFromConfig(CONFIG_RESOURCE);
		}
	}

	/**
	 * 是否加载了J2Cache配置
	 */
	public static boolean isCaching() {
		return j2CacheConfig != null;
	}

	public static J2CacheConfig getJ2CacheConfig() {
		return j2CacheConfig;
	}
}
