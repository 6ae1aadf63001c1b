/*
 * Watches MyBatis mapper XML files and reloads changed ones into a live Configuration. The
 * constructor records each file's modification time and starts a daemon thread. run waits, then
 * loops calling refresh, which compares times and calls reload for any file that is newer. reload
 * removes what the Configuration holds under that file's namespace, reaching private fields by
 * reflection, and then parses the file again. The lastModified map is filled in the constructor
 * before the thread starts; after that, only that thread updates it.
 */
package com.lc.ibps.base.db.mybatis.spring;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.builder.xml.XMLMapperEntityResolver;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 映射文件修改后重新加载。
 * <pre>
 * 启用时，后台守护线程先等待 delaySeconds 秒，之后每 sleepSeconds 秒检查一次与 mapperLocations 匹配的映射文件，
 * 修改时间比上次新的文件会移除其命名空间下的语句后重新加载到 Configuration；未启用时什么也不做。
 * </pre>
 */
public class MybatisMapperRefresh implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(MybatisMapperRefresh.class);

	/**
	 * Configuration 中按命名空间登记的内容
	 */
	private static final String[] NAMESPACED_MAPS = { "mappedStatements", "caches", "resultMaps", "parameterMaps", "keyGenerators", "sqlFragments" };

	private final String[] mapperLocations;
	private final Configuration configuration;
	private final int delaySeconds;
	private final int sleepSeconds;
	/**
	 * Keyed by the resource URI string; holds the last seen modification time in milliseconds.
	 */
	private final Map<String, Long> lastModified = new HashMap<String, Long>();

	public MybatisMapperRefresh(String[] mapperLocations, Configuration configuration, int delaySeconds, int sleepSeconds, boolean enabled) throws IOException {
		this.mapperLocations = mapperLocations;
		this.configuration = configuration;
		this.delaySeconds = delaySeconds;
		this.sleepSeconds = sleepSeconds;
		if (enabled) {
			// Seeding the times before the thread starts means files present now are not reloaded
			// on the first pass; only later edits are.
			for (Resource resource : getResources()) {
				lastModified.put(resource.getURI().toString(), resource.lastModified());
			}
			Thread thread = new Thread(this, "mybatis-mapper-refresh");
			// A daemon thread, so the watcher never keeps the JVM alive at shutdown.
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public void run() {
		try {
			// The 1000L factor keeps the product in long. An int product would overflow above
			// 2,147,483 seconds.
			Thread.sleep(delaySeconds * 1000L);
			while (true) {
				refresh();
				Thread.sleep(sleepSeconds * 1000L);
			}
		} catch (InterruptedException e) {
			// An interrupt during either sleep ends the watcher. Errors inside refresh are caught
			// there and do not end it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Patterns are resolved again on every call, so files added later are picked up. The results
	 * of all locations are concatenated in order.
	 */
	private Resource[] getResources() throws IOException {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		Resource[] resources = new Resource[0];
		for (String location : mapperLocations) {
			Resource[] found = resolver.getResources(location);
			Resource[] all = new Resource[resources.length + found.length];
			System.arraycopy(resources, 0, all, 0, resources.length);
			System.arraycopy(found, 0, all, resources.length, found.length);
			resources = all;
		}
		return resources;
	}

	private void refresh() {
		try {
			for (Resource resource : getResources()) {
				String key = resource.getURI().toString();
				long modified = resource.lastModified();
				// put returns the previous time. A first-seen file gets null and is only recorded.
				// For example, stored 1000 and now 2000 triggers a reload; an older time is stored
				// but ignored.
				Long last = lastModified.put(key, modified);
				if (last != null && modified > last) {
					reload(resource);
					logger.info("Reloaded mapper file {}", key);
				}
			}
		} catch (Exception e) {
			// A failure stops the rest of this pass. The new time was already stored before reload
			// ran, so that file is retried only after it changes again.
			logger.error("Failed to refresh mapper files", e);
		}
	}

	/**
	 * 移除映射文件命名空间下已登记的内容，再重新解析该文件
	 */
	@SuppressWarnings("unchecked")
	private void reload(Resource resource) throws Exception {
		String namespace;
		try (InputStream inputStream = resource.getInputStream()) {
			namespace = new XPathParser(inputStream, true, configuration.getVariables(), new XMLMapperEntityResolver()).evalNode("/mapper").getStringAttribute("namespace");
		}
		for (String name : NAMESPACED_MAPS) {
			Map<String, ?> map = (Map<String, ?>) field(name);
			// Entries keyed by the bare namespace, such as its cache, are removed directly.
			map.remove(namespace);
			// Iterates over a copy of the keys because entries are removed during the loop. For
			// example, com.x.M.find also removes the short key find.
			for (String key : new ArrayList<String>(map.keySet())) {
				if (key.startsWith(namespace + ".")) {
					map.remove(key);
					map.remove(key.substring(namespace.length() + 1));
				}
			}
		}
		Collection<String> loadedResources = (Collection<String>) field("loadedResources");
		// Clearing both load markers lets the builder parse this file again instead of skipping it
		// as already loaded.
		loadedResources.remove(resource.toString());
		loadedResources.remove("namespace:" + namespace);
		try (InputStream inputStream = resource.getInputStream()) {
			// The stream is opened a second time because the first one was consumed reading the
			// namespace. The shared sqlFragments map keeps fragments from other files resolvable.
			new XMLMapperBuilder(inputStream, configuration, resource.toString(), configuration.getSqlFragments()).parse();
		}
	}

	private Object field(String name) throws ReflectiveOperationException {
		// Walks up the class hierarchy so that a Configuration subclass still yields a field
		// declared in a parent; the nearest declaring class wins.
		for (Class<?> type = configuration.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(configuration);
			} catch (NoSuchFieldException e) {
				// 在父类中查找
			}
		}
		throw new NoSuchFieldException(name);
	}
}
