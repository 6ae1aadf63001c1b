/*
 * Checks the cache bootstrap through a host-style loader subclass. initialize loads nothing unless
 * both the global and the per-application cache switches are on. When they are, it calls the
 * repository's get for every id that the queryIds query returns and runs the loader's callback
 * while the tenant token is the current access token, then leaves no token behind. A second test
 * checks that the refresh period comes from the region's expiry and that the scheduled bootstrap
 * calls loading repeatedly. The Caller config supplies the repository, a token service with a
 * fixed token and both loader beans.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.saas.token.ITenantTokenService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.context.TestPropertySource;

import example.ExampleApplication.HostContext;
import example.HostTest;

@HostTest
@Import(AbstractCacheLoadingInitializableTest.Caller.class)
@TestPropertySource(properties = { "db.dbType=postgres", "spring.application.name=lib-test-boot",
		"com.lc.db.mybatis.database.initialize.enabled=false", "com.lc.ibps.initialzation.libBoot.cache.delay=-1" })
class AbstractCacheLoadingInitializableTest {
	@Autowired
	private ItemCacheLoading items;
	@Autowired
	private ItemCacheLoading.Tick tick;
	@Autowired
	private Repository repository;
	@Autowired
	private CurrentContext currentContext;
	@Autowired
	private ConfigurableEnvironment env;

	@Test
	void loadsEveryIdUnderTheTenantTokenOnlyWhenBothSwitchesAreOn() {
		Map<String, Object> switches = new HashMap<>();
		// addFirst gives this map precedence over every other property source, and
		// MapPropertySource reads the map it wraps, so later puts change the switches without
		// registering anything again.
		env.getPropertySources().addFirst(new MapPropertySource("switches", switches));
		switches.put("com.lc.ibps.initialzation.cache.enabled", "false");
		// Global switch off: this run must load nothing.
		items.initialize();
		switches.put("com.lc.ibps.initialzation.cache.enabled", "true");
		switches.put("com.lc.ibps.initialzation.libBoot.cache.enabled", "false");
		// Global switch on but the per-application libBoot switch off: still nothing, as the empty
		// got list confirms for both runs.
		items.initialize();
		assertEquals(List.of(), repository.got);

		// With both keys removed the defaults apply, and the assertions below show that those
		// defaults enable loading.
		switches.clear();
		items.initialize();
		assertEquals(List.of("a", "b"), repository.got);
		// Each callback ran while token-1 from the Caller's token service was the current access
		// token.
		assertEquals(List.of("a@token-1", "b@token-1"), items.extra);
		// The token is gone once loading finishes, so it does not leak into the calling thread.
		assertNull(((HostContext) currentContext).getCurrentAccessToken());
	}

	@Test
	void periodIsTheRegionExpireAndTheBootstrapRepeatsIt() throws Exception {
		// The libBoot region's expiry of 1800 is the period; a region with no known expiry falls
		// back to 43200.
		assertEquals(1800, items.getPeriod());
		assertEquals(43200, new ItemCacheLoading("libBootUnknown").getPeriod());
		// libBootFast = 10, 1s
		for (int i = 0; i < 50 && tick.runs.get() < 2; i++) {
			// Polls at most 50 times at 100 ms, about five seconds, and stops early once the
			// scheduled Tick has run twice.
			Thread.sleep(100);
		}
		// Two or more runs show that the bootstrap repeats the loading rather than running it
		// once.
		assertTrue(tick.runs.get() >= 2);
	}

	// Repository fake: queryByKey answers only the queryIds key, with two POs built as lambdas
	// returning a and b, and get records each id it is asked for.
	static class Repository implements IRepository<String, PO<String>> {
		/**
		 * Uses a thread-safe list because loading can run on a scheduler thread while the test
		 * reads the list.
		 */
		final List<String> got = new CopyOnWriteArrayList<>();

		@Override
		public List<PO<String>> queryByKey(String sqlKey, String countKey, QueryFilter queryFilter, boolean flag) {
			return "queryIds".equals(sqlKey) ? List.of(() -> "a", () -> "b") : List.of();
		}

		@Override
		public PO<String> get(String id) {
			got.add(id);
			// Null suffices because the test checks only which ids were requested.
			return null;
		}
	}

	/**
	 * A cache loader as a caller writes it.
	 */
	static class ItemCacheLoading extends AbstractCacheLoadingInitializable {
		/**
		 * Records id@token for each callback, so the test can see which access token was in force
		 * during each call.
		 */
		final List<String> extra = new CopyOnWriteArrayList<>();
		private final String region;
		/**
		 * Filled by field injection after the Caller's bean method has constructed the loader.
		 */
		@Resource
		private Repository repository;
		@Resource
		private CurrentContext currentContext;

		ItemCacheLoading(String region) {
			this.region = region;
		}

		@Override
		public String getType() {
			return "itemCacheLoading";
		}

		@Override
		protected String getRegion() {
			return region;
		}

		@Override
		protected void loading() {
			// Passes the repository, the items argument and a callback to the base class's loading
			// helper; the callback returns null and only records the id with the current token.
			loading(repository, "items", (String id) -> {
				extra.add(id + "@" + ((HostContext) currentContext).getCurrentAccessToken());
				return null;
			});
		}

		/**
		 * Loader for the libBootFast region whose loading only counts calls, so the scheduling
		 * test can observe repeats without touching the repository.
		 */
		static class Tick extends ItemCacheLoading {
			final AtomicInteger runs = new AtomicInteger();

			Tick() {
				super("libBootFast");
			}

			@Override
			protected void loading() {
				runs.incrementAndGet();
			}
		}
	}

	// Registers the beans the loaders depend on, as a host application would.
	static class Caller {
		@Bean
		Repository repository() {
			return new Repository();
		}

		@Bean
		ITenantTokenService tenantTokenService() {
			return () -> "token-1";
		}

		@Bean
		ItemCacheLoading items() {
			return new ItemCacheLoading("libBoot");
		}

		@Bean
		ItemCacheLoading.Tick tick() {
			return new ItemCacheLoading.Tick();
		}
	}
}
