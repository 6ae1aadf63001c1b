/*
 * Keeps the Spring context in a static field so that code outside Spring can look up beans and
 * configuration properties.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring上下文，提供取bean和取配置的静态方法。宿主应用把它注册为bean "appUtil"。
 */
public class AppUtil implements ApplicationContextAware {
	/**
	 * Static and shared by every caller. It stays null until Spring calls setApplicationContext.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		AppUtil.context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		// There is no null check here, so the context must already be set.
		return context.getBean(clazz);
	}

	public static String getProperty(String key) {
		return getProperty(key, String.class, null);
	}

	public static String getProperty(String key, String defaultValue) {
		return getProperty(key, String.class, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> type) {
		return getProperty(key, type, null);
	}

	/**
	 * 取配置并转换类型；上下文未就绪或未配置时返回默认值。
	 */
	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		if (context == null) {
			// Before the context exists, every property lookup returns the caller's default.
			return defaultValue;
		}
		// The Environment converts the raw value to the type asked for and returns defaultValue
		// when the key is absent.
		return context.getEnvironment().getProperty(key, type, defaultValue);
	}

	public static String getApplicationName() {
		// Returns null when spring.application.name is not configured.
		return getProperty("spring.application.name");
	}
}
