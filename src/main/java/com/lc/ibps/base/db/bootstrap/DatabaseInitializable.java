/*
 * Startup task that creates and seeds the database from SQL script directories chosen for the
 * current database type. It runs only when tenancy is off and the enable property allows it. The
 * four-argument constructor stores its collaborators and runs initialize immediately. execute
 * takes a Redisson lock named after the application and proceeds only if the lock is obtained and
 * tableMeta.isEmpty() is true. It then runs each DDL file and afterwards each DML file, each on
 * its own connection, wraps any failure in BaseException, and unlocks only when this thread holds
 * the lock.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.resource.StringResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 *
 * <pre>
 * 描述：根据配置的SQL文件，自动初始化数据库
 * </pre>
 */
public class DatabaseInitializable extends AbstractInitializable {
	private static final Logger logger = LoggerFactory.getLogger(DatabaseInitializable.class);

	private ITableMeta tableMeta;

	private JdbcTemplate jdbcTemplate;

	private Environment env;

	private RedissonClient redissonClient;

	/**
	 * Leaves all collaborators null and does not call initialize.
	 */
	public DatabaseInitializable() {
		if (logger.isDebugEnabled()) {
			logger.debug(this.getClass().getSimpleName() + " init...");
		}
	}

	public DatabaseInitializable(Environment env, ITableMeta tableMeta, JdbcTemplate jdbcTemplate, RedissonClient redissonClient) {
		if (logger.isDebugEnabled()) {
			logger.debug(this.getClass().getSimpleName() + " init...");
		}

		this.env = env;
		this.redissonClient = redissonClient;
		this.tableMeta = tableMeta;
		this.jdbcTemplate = jdbcTemplate;

		this.initialize();
	}

	public int getOrder() {
		return 0;
	}

	/**
	 * 初始化一次就行
	 */
	@Override
	public long getDelay() {
		return -1L;
	}

	@Override
	public String getType() {
		return "database";
	}

	/**
	 * 是否启用
	 */
	public boolean isEnabled() {
		// Defaults to true, so initialization runs unless the property is set to false.
		return env.getProperty("com.lc.db.mybatis.database.initialize.enabled", Boolean.class, true);
	}

	public void initialize() {
		if (logger.isInfoEnabled()) {
			logger.info("Initialize database ...");
		}

		// With tenancy enabled, this class never touches the database.
		if (TenantUtil.isTenantEnabled()) {
			return;
		}

		if (!this.isEnabled()) {
			return;
		}

		this.execute();
	}

	/**
	 * 处理sql文件导入
	 *
	 * 		1、不存在业务表，执行ddl导入表
	 * 		2、执行dml脚本
	 */
	private void execute() {
		// One lock per application, so several instances of the same application share it; for
		// example, name "ibps" gives "database.auto.create.ibps".
		String key = "database.auto.create." + env.getProperty("spring.application.name");
		RLock rLock = redissonClient.getLock(key);
		try {

			// Used as the maximum wait for the lock, 5000 ms by default.
			long expireTime = env.getProperty("com.lc.db.mybatis.database.initialize.expire-time", Long.class, 5000L);
			// lock
			boolean isLocked = rLock.tryLock(expireTime, TimeUnit.MILLISECONDS);

			// locked and empty business table
			if (!isLocked || !tableMeta.isEmpty()) {
				// Skips when another instance still holds the lock after the wait, or when
				// tableMeta reports existing tables.
				return;
			}

			logger.warn("Initialize database cannot work under IDE environment!!!");

			if (logger.isDebugEnabled()) {
				logger.debug("Starting to initialize database------------------>");
			}

			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return FileUtil.isFile(file);
				}
			};

			String dirCreate = DbConstant.getDirAutoDDLSQL(DbUtil.getCurDBtype());

			// 拿sql文件
			URL url = URLUtil.getURL(dirCreate);
			// A missing DDL directory ends the method here, so the DML scripts are skipped too.
			if (null == url) {
				return;
			}
			if (logger.isInfoEnabled()) {
				logger.info("Dir of create table sql {}.", url.getFile());
			}
			File dirCreateFile = new File(url.getFile());
			if (!FileUtil.exist(dirCreateFile) || !FileUtil.isDirectory(dirCreateFile)) {
				return;
			}
			// File.listFiles guarantees no order, so scripts within a directory must not depend on
			// each other's order.
			File[] createFiles = dirCreateFile.listFiles(filter);
			if (createFiles == null) {
				return;
			}
			for (File createFile : createFiles) {
				this.execute(createFile);
				if (logger.isInfoEnabled()) {
					logger.info("Execute ddl sql file {} success.", createFile.getAbsolutePath());
				}
			}

			// insert data
			String dirInsert = DbConstant.getDirAutoDMLSQL(DbUtil.getCurDBtype());

			if (logger.isInfoEnabled()) {
				logger.info("Dir of insert data sql {}.", dirInsert);
			}
			url = URLUtil.getURL(dirInsert);
			if (null == url) {
				return;
			}

			File dirInsertFile = new File(url.getFile());
			// Unlike the DDL step, a missing DML directory just skips the inserts and still logs
			// the end message.
			if (FileUtil.exist(dirInsertFile) && FileUtil.isDirectory(dirInsertFile)) {
				File[] insertFiles = dirInsertFile.listFiles(filter);
				if (null == insertFiles) {
					return;
				}
				for (File insertFile : insertFiles) {
					this.execute(insertFile);
					if (logger.isInfoEnabled()) {
						logger.info("Execute dml sql file {} success.", insertFile.getAbsolutePath());
					}
				}
			}

			if (logger.isInfoEnabled()) {
				logger.info("Ending of initialize database------------------>");
			}

		} catch (Exception e) {
			// Any failure, including lock interruption, is rethrown so startup sees it; the lock
			// is still released in the finally block.
			throw new BaseException(e);
		} finally {
			// 仅释放当前线程持有的锁
			if (rLock.isHeldByCurrentThread()) {
				rLock.unlock();
			}
		}
	}

	private void execute(File sqlFile) throws SQLException, FileNotFoundException {

		Connection connection = null;
		try {
			// A separate connection is taken for each script file and returned in the finally
			// block.
			connection = jdbcTemplate.getDataSource().getConnection();
			String templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
			Resource resource = new StringResource(templateScript);
			// Spring's ScriptUtils splits the text into statements, using ";" as the default
			// separator, and executes them in order.
			ScriptUtils.executeSqlScript(connection, resource);
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_SQL_INITIALIZE.getCode(), StateEnum.ERROR_SQL_INITIALIZE.getText(), e);
		} finally {
			// Also runs when getConnection failed; DataSourceUtils.releaseConnection ignores a
			// null connection.
			DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		}
	}
}
