/*
 * Base for startup tasks that warm caches by reading records through a repository. initialize
 * requires caching to be active and both the global and per-region enable properties to allow it.
 * It then sets a tenant access token on the current context when a token service exists, runs the
 * subclass's loading(), and clears the context in every case. The loading(repository, ...) helper
 * fetches all ids with the "queryIds" statement and calls get on each one, optionally followed by
 * a per-id callback. The schedule period comes from the caffeine region definition that matches
 * getRegion, and falls back to twelve hours.
 */
package com.lc.ibps.base.db.bootstrap;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.base.saas.token.ITenantTokenService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

import javax.annotation.Resource;

import net.oschina.j2cache.J2CacheConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 *
 * <pre>
 * 描述：配置表预加载
 * </pre>
 */
public abstract class AbstractCacheLoadingInitializable extends AbstractInitializable {
	private static final Logger logger = LoggerFactory.getLogger(AbstractCacheLoadingInitializable.class);
	/**
	 * 全局启用属性
	 */
	protected static final String PROPERTY_ENABLED = "com.lc.ibps.initialzation.cache.enabled";
	/**
	 * 启用属性
	 */
	protected static final String PROPERTY_TPL = "com.lc.ibps.initialzation.%s.cache.enabled";
	/**
	 * 延迟属性
	 */
	protected static final String PROPERTY_DELAY = "com.lc.ibps.initialzation.%s.cache.delay";
	@Autowired(required = false)
	private ITenantTokenService tenantTokenService;

	@Resource
	@Lazy
	private CurrentContext currentContext;

	/**
	 * Region name used both to build the per-region property keys and to find this loader's line
	 * in the caffeine region file; subclasses override it to use their own region.
	 */
	protected String getRegion() {
		return "default";
	}
	protected String getProperty() {
		// For example, region "default" gives "com.lc.ibps.initialzation.default.cache.enabled".
		return String.format(PROPERTY_TPL, this.getRegion());
	}

	/**
	 * Both properties default to true when unset, so out of the box only an inactive J2Cache
	 * disables loading.
	 */
	public boolean isEnabled() {
		boolean isCaching = J2CacheUtil.isCaching();
		boolean enabled = AppUtil.getProperty(PROPERTY_ENABLED, Boolean.class, true);
		boolean cacheEnabled = AppUtil.getProperty(getProperty(), Boolean.class, true);

		return isCaching && enabled && cacheEnabled;
	}

	public String getScheme() {
		return "scheduled";
	}

	public long getPeriod() {
		long period = this.parsePeriod();
		// 60 * 60 * 12 = 43200 seconds, used when parsePeriod returns -1; a region entry that
		// gives only a size yields 0, which is not negative and is returned as is.
		long defaultPeriod = 60L * 60L * 12L;
		return (period < 0) ?  defaultPeriod : period;
	}

	@Override
	public long getDelay() {
		// Per-region delay property, for example "com.lc.ibps.initialzation.default.cache.delay",
		// falling back to the superclass delay.
		return AppUtil.getProperty(String.format(PROPERTY_DELAY, this.getRegion()), Long.class, super.getDelay());
	}

	public void initialize() {
		// Label for log lines only; for example, a type "userCacheLoading" becomes "user".
		String logInfo = this.getType().replaceAll("CacheLoading", "");
		try {
			// 判断是否启用
			if (this.isEnabled()) {
				// 开始缓存
				long begin = SystemClock.now();
				// The token service bean is optional; without it, loading runs with whatever
				// context is already present.
				if (Objects.nonNull(this.tenantTokenService)) {
					String accessToken = this.tenantTokenService.getAccessToken();
					this.currentContext.setCurrentAccessToken(accessToken);
				}
				loading();// 调用加载配置表
				long end = SystemClock.now();
				if (logger.isInfoEnabled()) {
					logger.info("<<<<<<<<<<<<<<<<<<<<<< End of load {} cache, cost={}s.", logInfo, SystemClock.diff(begin, end));
				}
			}
		} catch (Exception e) {
			// Failures are logged and swallowed so one failed cache does not stop startup; the
			// finally block still runs.
			logger.error("Failed to load {} cache", logInfo, e);
			return;
		} finally {
			// Clears the context, including any access token set above, so it does not remain on
			// this thread after loading.
			this.currentContext.cleanAll();
		}
	}

	/**
	 * <pre>
	 * 执行加载数据
	 * </pre>
	 *
	 */
	protected abstract void loading();

	/**
	 * <pre>
	 *     获取Mybatis配置的所有ID，逐个加载到缓存
	 * </pre>
	 *
	 * @param repository service的实现类
	 * @param subLogInfo 日志信息
	 */
	protected <PK extends Serializable> void loading(IRepository repository, String subLogInfo) {
		// Same as the three-argument form with no per-id callback.
		this.loading(repository, subLogInfo, null);
	}

	/**
	 * <pre>
	 *  获取Mybatis配置的所有ID
	 * </pre>
	 *
	 * @param repository service的实现类
	 * @param subLogInfo 日志信息
	 * @param extraLoading 额外处理行为的方法
	 */
	protected <PK extends Serializable> void loading(IRepository repository, String subLogInfo, Function<PK, Void> extraLoading) {
		String logInfo = this.getType().replaceAll("CacheLoading", "");
		long begin = SystemClock.now();
		DefaultQueryFilter queryFilter = new DefaultQueryFilter();
		queryFilter.setPage(null);
		// Each returned PO is used only for its id; the full record is then read through get.
		List<PO<PK>> list = repository.queryByKey("queryIds", "queryIds", queryFilter, true);
		int size = 0;
		if (BeanUtils.isNotEmpty(list)) {
			size = list.size();
			for (PO<PK> po : list) {
				// The result is discarded; the call is made so the record passes through the
				// repository and ends up cached.
				repository.get(po.getId());
				if (BeanUtils.isNotEmpty(extraLoading)) {
					extraLoading.apply(po.getId());
				}
			}
		}
		long end = SystemClock.now();
		if (logger.isDebugEnabled()) {
			logger.debug("<<<<<<<<<<<<<<<<<<<<<< End of load {}${} cache size={}, cost={}s.", new Object[] { logInfo, subLogInfo, size, SystemClock.diff(begin, end) });
		}
	}

	/**
	 * 解码定时任务配置
	 *
	 * @return 过期时间（秒），未配置时返回-1
	 */
	private long parsePeriod() {
		// Reads the path of the caffeine region file from the J2Cache properties and looks up the
		// resource relative to this class first, then through the class loader.
		J2CacheConfig config = J2CacheUtil.getJ2CacheConfig();
		Properties props = config.getProperties();
		String propertiesFile = props.getProperty("caffeine.properties");
		if (propertiesFile != null && propertiesFile.trim().length() > 0) {
			InputStream stream = null;
			try {
				stream = this.getClass().getResourceAsStream(propertiesFile);
				if (stream == null) {
					stream = this.getClass().getClassLoader().getResourceAsStream(propertiesFile);
				}

				Properties regionsProps = new Properties();
				regionsProps.load(stream);

				for (String region : regionsProps.stringPropertyNames()) {
					if (this.getRegion().equals(region)) {
						String regionConfig = regionsProps.getProperty(region).trim();
						CacheConfig cfg = CacheConfig.parse(regionConfig);
						// The first matching region wins; its expiry is already converted to
						// seconds by CacheConfig.parse.
						return cfg.getExpire();
					}
				}
			} catch (IOException e) {
				logger.error("Failed to load caffeine regions define {}", propertiesFile, e);
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
				}
			}
		}

		// Also reached when no region file is configured, no region matches, or reading fails with
		// an IOException.
		return -1L;
	}

	private static class CacheConfig {
		// 缓存大小
		private long size = 0L;
		// 过期时间
		private long expire = 0L;

		public long getExpire() {
			return expire;
		}

		/**
		 * Accepts "size" or "size,expire" with a unit suffix; for example, "1000, 30m" gives size
		 * 1000 and expire 1800. Any other number of parts returns null.
		 */
		public static CacheConfig parse(String cfg) {
			CacheConfig cacheConfig = null;
			String[] cfgs = cfg.split(",");

			if (cfgs.length == 1) {
				cacheConfig = new CacheConfig();
				String sSize = cfgs[0].trim();
				cacheConfig.size = Long.parseLong(sSize);
			} else if (cfgs.length == 2) {
				cacheConfig = new CacheConfig();
				String sSize = cfgs[0].trim();
				String sExpire = cfgs[1].trim();
				cacheConfig.size = Long.parseLong(sSize);

				// The last character is the case-insensitive unit and the rest is the number; "2H"
				// gives 7200 seconds, while "s" leaves the value unchanged.
				char unit = Character.toLowerCase(sExpire.charAt(sExpire.length() - 1));
				cacheConfig.expire = Long.parseLong(sExpire.substring(0, sExpire.length() - 1)); // 数字位
				switch (unit) {
				case 's':
					break;
				case 'm':
					cacheConfig.expire *= 60L;
					break;
				case 'h':
					cacheConfig.expire *= 60L * 60L;
					break;
				case 'd':
					cacheConfig.expire *= 60L * 60L * 24L;
					break;
				default:
					throw new IllegalArgumentException("Unknown expire unit:" + unit);
				}
			}

			return cacheConfig;
		}

		@Override
		public String toString() {
			return String.format("[SIZE:%d,EXPIRE:%d]", size, expire);
		}
	}
}
