/*
 * Discovers SPI implementations through the thread context class loader of ServiceLoader.
 */
package com.lc.ibps.base.core.util;

import java.util.ServiceLoader;

/**
 * SPI加载工具。
 */
public class SpiServiceUtil {

	public static <S> ServiceLoader<S> loadAll(Class<S> service) {
		return ServiceLoader.load(service);
	}
}
