/*
 * Wires the data-access layer of a Spring application, and only when com.lc.db.mybatis.enabled is
 * true or unset. One DataSource feeds both a JdbcTemplate and a MyBatis session factory. The
 * session factory carries a mybatis-plus pagination interceptor, a global config with an auto-fill
 * handler, and an XML config chosen by tenant mode. SqlSessionTemplate instances and the mapper
 * refresher are built from that factory. The dialect, table-metadata, index and table operator
 * factory beans read db.dbType and build on one another. The startup initializers use DependsOn to
 * force named beans to exist before they are created.
 */
package com.lc.ibps.base.db.config;

import com.alibaba.druid.filter.stat.StatFilter;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.bootstrap.DatabaseInitializable;
import com.lc.ibps.base.db.bootstrap.DatabaseUpgradeInitializable;
import com.lc.ibps.base.db.bootstrap.DmDatabaseFixInitializable;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.listener.DataSourceInitListener;
import com.lc.ibps.base.db.mybatis.CommonDao;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.base.db.mybatis.spring.MybatisMapperRefresh;
import com.lc.ibps.base.db.mybatis.spring.MybatisSqlSessionFactoryBean;
import com.lc.ibps.base.db.mybatisplus.CustomMetaObjectHandler;
import com.lc.ibps.base.db.mybatisplus.MybatisPlusInnerInterceptor;
import com.lc.ibps.base.db.mybatisplus.MybatisPlusPaginationInnerInterceptor;
import com.lc.ibps.base.db.table.factory.DialectFactoryBean;
import com.lc.ibps.base.db.table.factory.IndexOperatorFactoryBean;
import com.lc.ibps.base.db.table.factory.TableMetaFactoryBean;
import com.lc.ibps.base.db.table.factory.TableOperatorFactoryBean;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.impl.DefaultTenantContext;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.mybatis.spring.SqlSessionTemplate;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库配置类。
 *
 */
@Configuration
@ConditionalOnProperty(prefix = "com.lc.db.mybatis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class DatabaseConfigure {
	/**
	 * Supplies db.dbType to the four table-related factory beans and is handed to
	 * DatabaseInitializable as is.
	 */
	@Autowired
	private Environment env;

	@Bean
	public DataSourceInitListener dataSourceInitListener() {
		return new DataSourceInitListener();
	}

	@Bean
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean
	@DependsOn("appUtil")
	public MybatisSqlSessionFactoryBean sqlSessionFactory(DataSource dataSource, MetaObjectHandler customMetaObjectHandler) {
		// The mapper refresher and every SqlSessionTemplate obtain their configuration from this
		// factory bean.
		MybatisSqlSessionFactoryBean factory = new MybatisSqlSessionFactoryBean();
		factory.setDataSource(dataSource);
		// 新增mybatis-plus插件（分页）
		factory.setPlugins(new Interceptor[] { mybatisPlusInterceptor() });
		// mybatis-plus全局配置（关闭Banner图标、自动填充属性…）
		GlobalConfig globalConfig = new GlobalConfig();
		// Turns off the mybatis-plus startup banner.
		globalConfig.setBanner(false);
		// Registers the auto-fill handler from customMetaObjectHandler() below, so mybatis-plus
		// fills fields on statements run through this factory.
		globalConfig.setMetaObjectHandler(customMetaObjectHandler);
		factory.setGlobalConfig(globalConfig);
		Resource configLocation = null;
		Resource[] mappingAllLocation = null;
		try {
			// The aggregate mapping file is registered in both tenant and non-tenant mode; only
			// the config file below differs.
			String mappingAllName = "conf/ibps-mapping-all.xml";
			mappingAllLocation = new Resource[] { new ClassPathResource(mappingAllName) };
			factory.setMappingAllLocation(mappingAllLocation);

			// The tenant-mode check runs once, at bean creation. Enabled tenancy selects the saas
			// config file; otherwise the base config file is used.
			if (TenantUtil.isTenantEnabled()) {
				String saasBaseDbConfigName = "conf/ibps-saas-base-db-config.xml";
				configLocation = new ClassPathResource(saasBaseDbConfigName);
			} else {
				String baseDbConfigName = "conf/ibps-base-db-config.xml";
				configLocation = new ClassPathResource(baseDbConfigName);
			}
			factory.setConfigLocation(configLocation);
		} catch (Exception e) {
			// Any exception while setting locations ends the JVM with status -1, so the
			// application never starts without a session factory. The other bean methods below
			// follow the same pattern.
			System.exit(-1);
		}
		return factory;
	}

	/**
	 * Prototype scope gives every injection point or lookup its own template.
	 */
	@Bean
	@Scope(value = "prototype")
	public SqlSessionTemplate sqlSessionTemplate(MybatisSqlSessionFactoryBean sqlSessionFactory) {
		try {
			return new SqlSessionTemplate(sqlSessionFactory.getObject());
		} catch (Exception e) {
			System.exit(-1);
		}
		// Reached only if System.exit returns, which it does not; the return satisfies the
		// compiler.
		return null;
	}

	/**
	 * The listed beans are created before this one. tableMeta here is the object produced by the
	 * TableMetaFactoryBean defined below.
	 */
	@Bean
	@DependsOn({ "j2CacheUtil", "appUtil", "tableMeta", "uniqueHandlerValidator", "redissonClient" })
	public DatabaseInitializable databaseInitializable(ITableMeta tableMeta, JdbcTemplate jdbcTemplate, RedissonClient redissonClient) {
		return new DatabaseInitializable(env, tableMeta, jdbcTemplate, redissonClient);
	}

	/**
	 * Has the same prerequisites as the fix initializer below: dataSourceDef replaces tableMeta
	 * and appUtil from the list above.
	 */
	@Bean
	@DependsOn({ "j2CacheUtil", "dataSourceDef", "uniqueHandlerValidator", "redissonClient" })
	public DatabaseUpgradeInitializable databaseUpgradeInitializable(RedissonClient redissonClient) {
		return new DatabaseUpgradeInitializable(redissonClient);
	}

	@Bean
	@DependsOn({ "j2CacheUtil", "dataSourceDef", "uniqueHandlerValidator", "redissonClient" })
	public DmDatabaseFixInitializable dmDatabaseFixInitializable(RedissonClient redissonClient) {
		return new DmDatabaseFixInitializable(redissonClient);
	}

	/**
	 * Registered only when no other ICommonDao bean exists, so an application-supplied DAO takes
	 * precedence and is injected into the table factory beans.
	 */
	@Bean
	@ConditionalOnMissingBean(ICommonDao.class)
	public CommonDao<?> commonDao() {
		return new CommonDao<>();
	}

	@Bean
	public DialectFactoryBean dialect() {
		DialectFactoryBean factory = new DialectFactoryBean();
		// db.dbType defaults to mysql. Each factory bean reads the property itself, so all four
		// agree only while the property has one value.
		String dbType = env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		return factory;
	}

	/**
	 * The bean name tableMeta is the one databaseInitializable lists in its DependsOn.
	 */
	@Bean
	public TableMetaFactoryBean tableMeta(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao) {
		TableMetaFactoryBean factory = new TableMetaFactoryBean();
		String dbType = env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		return factory;
	}

	@Bean
	public IndexOperatorFactoryBean indexOperator(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao, DialectFactoryBean dialect) {
		IndexOperatorFactoryBean factory = new IndexOperatorFactoryBean();
		String dbType = env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		try {
			// Calls getObject on the injected factory bean so the operator receives the built
			// dialect rather than the factory.
			factory.setDialect(dialect.getObject());
		} catch (Exception e) {
			System.exit(-1);
		}
		return factory;
	}

	@Bean
	public TableOperatorFactoryBean tableOperator(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao, DialectFactoryBean dialect, IndexOperatorFactoryBean indexOperator) {
		TableOperatorFactoryBean factory = new TableOperatorFactoryBean();
		String dbType = env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		try {
			// Both the built index operator and the built dialect come from the beans above, so
			// table and index operations share the same dialect configuration.
			factory.setIndexOperator(indexOperator.getObject());
			factory.setDialect(dialect.getObject());
		} catch (Exception e) {
			System.exit(-1);
		}
		return factory;
	}

	@Bean
	public MybatisTemplateProvider mybatisTemplateProvider() {
		return new MybatisTemplateProvider();
	}

	@Bean
	public JdbcTemplateProvider jdbcTemplateProvider(JdbcTemplate jdbcTemplate) {
		return new JdbcTemplateProvider(jdbcTemplate);
	}

	/**
	 * Every injection gets a new validator, but all of them share the
	 * defaultConcurrentCollectionManager bean.
	 */
	@Bean
	@Scope(value = "prototype")
	public UniquePropertyValidator uniquePropertyValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager) {
		return new UniquePropertyValidator(concurrentCollectionManager);
	}

	@Bean
	@Scope(value = "prototype")
	public MapUniquePropertyValidator mapUniquePropertyValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
		return new MapUniquePropertyValidator(concurrentCollectionManager, jdbcTemplateProvider);
	}

	@Bean
	public ITenantContext defaultTenantContext() {
		return new DefaultTenantContext();
	}

	/**
	 * The bean is registered under the name stat-filter, not under the method name.
	 */
	@Bean(value = "stat-filter")
	public StatFilter statfilter() {
		StatFilter statFilter = new StatFilter();
		// Statements taking longer than 10000 ms, that is 10 seconds, count as slow, and the line
		// below makes them logged.
		statFilter.setSlowSqlMillis(10000L);
		statFilter.setLogSlowSql(true);
		// Druid merges statements that differ only in literal values into one statistics entry.
		statFilter.setMergeSql(true);
		return statFilter;
	}

	/**
	 * XML文件修改监听。
	 * 如果修改了XML文件，则自动加载XML文件加入到Ibatis引擎中。
	 *
	 * @return MybatisMapperRefresh
	 * @throws Exception
	 */
	@Bean
	@DependsOn("appUtil")
	public MybatisMapperRefresh mybatisMapperRefresh(MybatisSqlSessionFactoryBean sqlSessionFactory) throws Exception {
		String mapperLocationString = AppUtil.getProperty("db.refresh.mapper-locations", "classpath*:com/lc/ibps/**/mapping/*.xml");
		// Splits on commas without trimming, so a value such as "a, b" yields a second pattern
		// with a leading space.
		String[] mapperLocationArray = mapperLocationString.split(",");
		// Refresh is off unless db.refresh.enabled is true. The delay defaults to 10 seconds and
		// the sleep interval to 30 seconds; both are passed through unchanged.
		boolean enabled = AppUtil.getProperty("db.refresh.enabled", Boolean.class, Boolean.FALSE);
		int delaySeconds = AppUtil.getProperty("db.refresh.delay-seconds", Integer.class, 10);
		int sleepSeconds = AppUtil.getProperty("db.refresh.sleep-seconds", Integer.class, 30);
		// The refresher receives the Configuration of the session factory built above, so reloaded
		// mappings go into the same engine the DAOs use.
		return new MybatisMapperRefresh(mapperLocationArray, sqlSessionFactory.getObject().getConfiguration(), delaySeconds, sleepSeconds, enabled);
	}

	/**
	 * mybatis-plus自动填充属性Handler。
	 */
	@Bean
	public MetaObjectHandler customMetaObjectHandler() {
		// The same handler instance is injected into sqlSessionFactory as the mybatis-plus
		// meta-object handler.
		return new CustomMetaObjectHandler();
	}

	/**
	 * 配置mybatis-plus拦截器。
	 */
	private MybatisPlusInterceptor mybatisPlusInterceptor() {
		// 初始化拦截器
		MybatisPlusInterceptor interceptor = new MybatisPlusInnerInterceptor();
		// 添加分页拦截器
		interceptor.addInnerInterceptor(new MybatisPlusPaginationInnerInterceptor());
		// Pagination is the only inner interceptor added. sqlSessionFactory calls this helper
		// once, so one interceptor instance serves the factory.
		return interceptor;
	}
}
