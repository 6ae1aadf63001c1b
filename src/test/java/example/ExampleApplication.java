/*
 * Hosts the library in a Spring Boot application. dataSourceDef builds the default data source
 * from example.datasource, falling back to a per-database URL and user. It then runs the optional
 * init statement and scripts, and the DynamicDataSource marked @Primary wraps it. Extra data
 * sources reach the library through the IDataSource bean. The remaining beans satisfy library
 * dependencies, among them a Redisson client and a thread-local access-token context. column() is
 * shared with the tests as their column factory.
 */
package example;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.util.StringUtils;

/**
 * A Spring Boot application that hosts the library: it supplies the beans that DatabaseConfigure names but does not
 * define. Tests start it too.
 * <pre>
 * example.datasource.url / username / password   the default data source (defaults below, by db.dbType)
 * example.datasource.init-sql                     one statement run on it first (e.g. CREATE SCHEMA IF NOT EXISTS x)
 * example.datasource.scripts                      SQL scripts run on it next, before the library starts (e.g. a stub)
 * example.extra-datasources.ALIAS.url / ...      further data sources handed to the library through IDataSource
 * example.redis.address                           Redisson's server, default redis://127.0.0.1:6379
 * </pre>
 * Run, it creates a table through the ITableOperator bean, reads it back through the ITableMeta bean, prints both
 * and drops it.
 */
@SpringBootApplication
public class ExampleApplication {
	/**
	 * Maps db.dbType to {URL, user}. postgres and kingbase share a server, while oracle and dm run
	 * on in-memory H2 in Oracle mode, where DB_CLOSE_DELAY=-1 keeps the database alive between
	 * connections.
	 */
	private static final Map<String, String[]> DEFAULT_DATASOURCES = new HashMap<>();

	static {
		String[] postgres = { "jdbc:postgresql://127.0.0.1:5432/test", "postgres" };
		String[] h2 = { "jdbc:h2:mem:lib;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa" };
		DEFAULT_DATASOURCES.put("postgres", postgres);
		DEFAULT_DATASOURCES.put("kingbase", postgres);
		DEFAULT_DATASOURCES.put("mysql", new String[] { "jdbc:mariadb://127.0.0.1:3306/test", "root" });
		DEFAULT_DATASOURCES.put("oracle", h2);
		DEFAULT_DATASOURCES.put("dm", h2);
	}

	public static void main(String[] args) throws Exception {
		// try-with-resources closes the context, which also shuts down the Redisson client.
		try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
			ITableOperator tableOperator = context.getBean(ITableOperator.class);
			ITableMeta tableMeta = context.getBean(ITableMeta.class);

			Table table = new DefaultTable();
			table.setName("example_order");
			table.setComment("Example order");
			DefaultColumn id = column(table.getName(), "id_", "varchar", 64, "Order id");
			id.setIsPk("Y");
			table.addColumn(id);
			table.addColumn(column(table.getName(), "amount_", "number", 10, "Amount"));
			// Drops any leftover table first, so a rerun starts clean.
			tableOperator.dropTable(table.getName());
			tableOperator.createTable(table);
			print("Created", table, tableMeta);
			print("Read back", tableMeta.getTableByName(table.getName()), tableMeta);
			tableOperator.dropTable(table.getName());
		}
	}

	/**
	 * A column of the given type; a number gets 2 decimals.
	 */
	public static DefaultColumn column(String table, String name, String type, int length, String comment) {
		// Length goes into both charLen and intLen, so one helper serves varchar and number. For
		// example, ("number", 10) gives intLen 10 and decimalLen 2, while ("date", 0) gives zero
		// lengths.
		DefaultColumn column = new DefaultColumn();
		column.setTableName(table);
		column.setName(name);
		column.setColumnType(type);
		column.setCharLen(length);
		column.setIntLen(length);
		column.setDecimalLen("number".equals(type) ? 2 : 0);
		column.setComment(comment);
		return column;
	}

	private static void print(String title, Table table, ITableMeta tableMeta) {
		System.out.printf("%s table %s (%s)%n", title, table.getName(), table.getComment());
		for (Column column : table.getColumnList()) {
			System.out.printf("  %-10s %-14s pk=%s comment=%s%n", column.getName(), tableMeta.getColumnType(column), column.getIsPk(), column.getComment());
		}
	}

	@Bean
	public DataSource dataSourceDef(Environment env) {
		// Without db.dbType the mysql defaults apply.
		String[] defaults = DEFAULT_DATASOURCES.get(env.getProperty("db.dbType", "mysql"));
		DataSourceProperties properties = Binder.get(env).bind("example.datasource", DataSourceProperties.class).orElseGet(DataSourceProperties::new);
		// Defaults apply only when no URL is bound; then both the URL and the user come from the
		// table.
		if (properties.getUrl() == null) {
			properties.setUrl(defaults[0]);
			properties.setUsername(defaults[1]);
		}
		DataSource dataSource = properties.initializeDataSourceBuilder().build();
		String initSql = env.getProperty("example.datasource.init-sql");
		if (StringUtils.hasText(initSql)) {
			// Runs before the scripts and before the library starts, so a schema named in the
			// URL's currentSchema exists by then.
			new JdbcTemplate(dataSource).execute(initSql);
		}
		String scripts = env.getProperty("example.datasource.scripts");
		if (StringUtils.hasText(scripts)) {
			ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
			// Script locations are comma-separated and trimmed; example.datasource.separator
			// overrides the ';' statement separator.
			for (String script : scripts.split(",")) {
				populator.addScript(new DefaultResourceLoader().getResource(script.trim()));
			}
			populator.setSeparator(env.getProperty("example.datasource.separator", ";"));
			populator.execute(dataSource);
		}
		return dataSource;
	}

	@Bean
	@Primary
	public DynamicDataSource dataSource(@Qualifier("dataSourceDef") DataSource dataSourceDef) {
		// Marked @Primary, so injections of DataSource get the dynamic wrapper rather than
		// dataSourceDef, which is reached only by name.
		return new DynamicDataSource(dataSourceDef);
	}

	@Bean
	public IDataSource iDataSource(Environment env) {
		Map<String, DataSource> dataSources = new HashMap<>();
		// Each alias under example.extra-datasources becomes its own data source; with none bound,
		// the map stays empty.
		Binder.get(env).bind("example.extra-datasources", Bindable.mapOf(String.class, DataSourceProperties.class))
				.ifBound(map -> map.forEach((alias, properties) -> dataSources.put(alias, properties.initializeDataSourceBuilder().build())));
		return () -> dataSources;
	}

	@Bean
	public AppUtil appUtil() {
		return new AppUtil();
	}

	@Bean
	public J2CacheUtil j2CacheUtil() throws IOException {
		return new J2CacheUtil();
	}

	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(Environment env) {
		Config config = new Config();
		// One Redis server, taken from example.redis.address with a local default.
		config.useSingleServer().setAddress(env.getProperty("example.redis.address", "redis://127.0.0.1:6379"));
		return Redisson.create(config);
	}

	@Bean
	public CurrentContext currentContext() {
		return new HostContext();
	}

	@Bean
	public IConcurrentCollectionManager defaultConcurrentCollectionManager() {
		// Every member used comes from the interface's defaults; no method is overridden here.
		return new IConcurrentCollectionManager() {
		};
	}

	@Bean
	public Object uniqueHandlerValidator() {
		return new Object();
	}

	/**
	 * The host's current context: the access token of the current thread.
	 */
	public static class HostContext implements CurrentContext {
		/**
		 * Each thread sees only its own token, and cleanAll removes the entry so a pooled thread
		 * does not carry it into later work.
		 */
		private final ThreadLocal<String> accessToken = new ThreadLocal<>();

		@Override
		public void setCurrentAccessToken(String accessToken) {
			this.accessToken.set(accessToken);
		}

		public String getCurrentAccessToken() {
			return accessToken.get();
		}

		@Override
		public void cleanAll() {
			accessToken.remove();
		}
	}
}
