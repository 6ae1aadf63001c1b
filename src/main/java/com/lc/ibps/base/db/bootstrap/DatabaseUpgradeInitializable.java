/*
 * Applies SQL upgrade scripts at startup when com.lc.db.upgrade is true. A Redisson lock named
 * after the application keeps instances from running them at the same time. The DDL directory for
 * the current database type is processed before the DML directory. Each file runs first on the
 * injected data source, then once per tenant schema when tenancy is enabled. Runs are deduplicated
 * by the SHA-256 of the raw file text: the unique.sql query decides whether a file has already
 * run, and record.sql stores the hash, the time and any failure stack trace.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TenantSqlScriptUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.resource.StringResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * 更新数据库的 SQL 脚本。<br>
 * 当前只有在配置为 upgrade 时执行更新。
 */
public class DatabaseUpgradeInitializable extends AbstractDatabaseInitializable {

	private static final Logger logger = LoggerFactory.getLogger(DatabaseUpgradeInitializable.class);
	
	@Resource
	@Lazy
	private ITableMeta tableMeta;
	
	@Resource
	@Lazy
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Only the one-argument constructor assigns it, and execute() calls getLock on it without a
	 * check, so it must be set before initialize() runs with the upgrade flag on.
	 */
	private RedissonClient redissonClient;

	/**
	 * Cached on first lookup and used only as a presence check; the statement text is re-read from
	 * the classpath on every call.
	 */
	private File recordSqlFile;
	
	private File uniqueSqlFile;

	public DatabaseUpgradeInitializable() {
		if (logger.isDebugEnabled()) {
			logger.debug(this.getClass().getSimpleName() + " init...");
		}
	}
	
	public DatabaseUpgradeInitializable(RedissonClient redissonClient) {
		if (logger.isDebugEnabled()) {
			logger.debug(this.getClass().getSimpleName() + " init...");
		}
		
		this.redissonClient = redissonClient;
	}

	public int getOrder() {
		return 1;
	}
	
	@Override
	public String getType() {
		return "database.upgrade";
	}

	public void initialize() {
		// Defaults to false, so upgrades are opt-in; with the flag off no lock is taken and
		// nothing is read.
		boolean upgrade = AppUtil.getProperty("com.lc.db.upgrade", Boolean.class, false);
		if(upgrade){
			execute();
		}
	}
	
	/**
	 * 执行初始化。
	 */
	@SuppressWarnings({ "serial" })
	private void execute() {
		String key = "database.auto.upgrade." + AppUtil.getProperty("spring.application.name");
		RLock rLock = redissonClient.getLock(key);
		try{
			long expireTime = AppUtil.getProperty("com.lc.db.upgrade-expire-time", Long.class, 5000L);
			// The property value is the wait time for tryLock. The call blocks up to this many
			// milliseconds (default 5000) and returns false if the lock is still held elsewhere,
			// in which case this instance skips the upgrade without error.
			boolean isLocked = rLock.tryLock(expireTime, TimeUnit.MILLISECONDS);
			if (isLocked && !tableMeta.isEmpty()) {
				logger.warn("Upgrade database cannot work under IDE environment!!!");

				if (logger.isInfoEnabled()) {
					logger.info("Starting to upgrade database------------------>");
				}

				// Restricts listFiles to regular files, so nested directories in the script
				// folders are ignored.
				FileFilter filter = new FileFilter() {
					public boolean accept(File file) {
						return FileUtil.isFile(file);
					}
				};
				
				// Stays null without tenancy, so the per-schema pass in execute(File, ...) is
				// skipped and only the unqualified pass runs.
				OperatorParamter[] schemas = null;
				if(TenantUtil.isTenantEnabled()){//启用数据租户
					schemas = loadSchemas();
				}

				// DDL runs before DML so that tables created by upgrade scripts exist when data is
				// inserted.
				String dirCreate = DbConstant.getDirAutoUpgradeDDLSQL(DbUtil.getCurDBtype());
				URL url = URLUtil.getURL(dirCreate);
				if (BeanUtils.isNotEmpty(url)) {
					if (logger.isInfoEnabled()) {
						logger.info("Dir of create table sql {}.", url.getFile());
					}
					
					// URL.getFile maps to a real path only for resources on the file system;
					// otherwise the exist/isDirectory check fails and the directory is skipped.
					// Files run in listFiles order, which the File API does not guarantee to be
					// sorted.
					File dirCreateFile = new File(url.getFile());
					if (FileUtil.exist(dirCreateFile) && FileUtil.isDirectory(dirCreateFile)) {
						File[] createFiles = dirCreateFile.listFiles(filter);
						if (BeanUtils.isNotEmpty(createFiles)) {
							for (File createFile : createFiles) {
								execute(createFile, "ddl", schemas);
							}
						}
					}
				}
				
				String dirInsert = DbConstant.getDirAutoUpgradeDMLSQL(DbUtil.getCurDBtype());
				if (logger.isInfoEnabled()) {
					logger.info("Dir of insert data sql {}.", dirInsert);
				}
				url = URLUtil.getURL(dirInsert);		
				if (BeanUtils.isNotEmpty(url)) {
					File dirInsertFile = new File(url.getFile());
					if (FileUtil.exist(dirInsertFile) && FileUtil.isDirectory(dirInsertFile)) {
						File[] insertFiles = dirInsertFile.listFiles(filter);
						if (BeanUtils.isNotEmpty(insertFiles)) {
							for (File insertFile : insertFiles) {
								execute(insertFile, "dml", schemas);
							}
						}
					}
				}
	
				if (logger.isInfoEnabled()) {
					logger.info("Ending of upgrade database------------------>");
				}
			}
		}catch (Exception e) {
			// Script failures for a single file are caught inside execute(File, ...), so what
			// reaches here is mainly lock interruption or errors from the per-schema wrapper.
			throw new BaseException(e);
		}finally{
			// Guarded because Redisson throws when unlocking a lock this thread does not hold, for
			// example after tryLock timed out.
			if (rLock.isHeldByCurrentThread()) {
				rLock.unlock();
			}
		}
	}
	
	private String getRecordFilePath() {
		return "sql/upgrade/record.sql";
	}
	

	/**
	 * Returns null when record.sql is not on the classpath, which makes record() a no-op.
	 */
	private File getRecordFile() {
		String recordSqlPath = getRecordFilePath();
		URL url = URLUtil.getURL(recordSqlPath);		
		if (BeanUtils.isNotEmpty(url) && BeanUtils.isEmpty(recordSqlFile)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Upgrade record of sql {}.", url.getFile());
			}
			recordSqlFile = new File(url.getFile());
		}
		return recordSqlFile;
	}
	
	private String getUniqueFilePath() {
		return "sql/upgrade/unique.sql";
	}

	private File getUniqueFile() {
		String uniqueSqlPath = getUniqueFilePath();
		URL url = URLUtil.getURL(uniqueSqlPath);		
		if (BeanUtils.isNotEmpty(url) && BeanUtils.isEmpty(uniqueSqlFile)) {

			if (logger.isDebugEnabled()) {
				logger.debug("Upgrade record of sql {}.", url.getFile());
			}

			uniqueSqlFile = new File(url.getFile());
		}
		return uniqueSqlFile;
	}
	
	/**
	 * Returns true, meaning the script should run, when the query finds no row for the SHA-256 of
	 * the unformatted script. If unique.sql is absent it returns false, so no script runs at all.
	 * For a schema, only the query is rewritten by formatSchema; the same hash is checked in each
	 * schema.
	 */
	private boolean unique(String templateScript, String dsAlias, String schema) throws IOException {
		File uniqueFile = getUniqueFile();
		if (BeanUtils.isNotEmpty(uniqueFile)) {
			String sha256 = EncryptUtil.encryptSha256(templateScript);
			
			InputStream is = new ClassPathResource(getUniqueFilePath()).getStream();
			String unique = com.lc.ibps.base.core.util.FileUtil.readFile(is, "utf-8", true);
			if(StringUtil.isNotBlank(schema)){
				unique = TenantSqlScriptUtil.formatSchema(unique, schema);
			}
			List<Map<String, Object>> datas = getSpecJdbcTemplate(dsAlias).queryForList(unique, new Object[]{ sha256 });
			return BeanUtils.isEmpty(datas);
		}	
		return false;
	}
	
	/**
	 * Stores the hash, the current time and the cause, which is empty on success and a stack trace
	 * on failure; like unique(), it hashes the template text, not the schema-formatted text.
	 */
	private void record(String templateScript, String dsAlias, String schema, String cause) throws IOException {
		File recordFile = getRecordFile();
		if (BeanUtils.isNotEmpty(recordFile)) {
			String sha256 = EncryptUtil.encryptSha256(templateScript);
			
			InputStream is = new ClassPathResource(getRecordFilePath()).getStream();
			String record = com.lc.ibps.base.core.util.FileUtil.readFile(is, "utf-8", true);
			if(StringUtil.isNotBlank(schema)){
				record = TenantSqlScriptUtil.formatSchema(record, schema);
			}
			getSpecJdbcTemplate(dsAlias).update(record, new Object[]{ sha256, new Date(), cause});
		}	
	}
	
	
	/**
	 * 获取指定的jdbcTemplate。
	 */
	private JdbcTemplate getSpecJdbcTemplate(String dsAlias){
		JdbcTemplate jdbcTemplate = null;
		if(StringUtil.isBlank(dsAlias)){
			jdbcTemplate = this.jdbcTemplate;
		}else{
			JdbcTemplateProvider provider = AppUtil.getBean(JdbcTemplateProvider.class);
			jdbcTemplate = provider.getJdbcTemplate(dsAlias);
		}
		return jdbcTemplate;
	}
	
	/**
	 * The script itself always runs on a connection from the injected jdbcTemplate's data source.
	 * In the schema pass, unique() and record() use the template resolved from the schema key.
	 */
	private void execute(File sqlFile, String type, OperatorParamter ...schemas) throws SQLException, FileNotFoundException {
		Connection connection = null;
		String templateScript = null;
		try {
			// Reading, checking, running and recording share one try block. Any failure, including
			// a script error, is logged and recorded rather than thrown, so the per-schema pass
			// still runs.
			templateScript = FileUtils.readFileToString(sqlFile, "utf-8");
			if(unique(templateScript, "", "")){
				connection = jdbcTemplate.getDataSource().getConnection();
				org.springframework.core.io.Resource resource = new StringResource(templateScript);
				ScriptUtils.executeSqlScript(connection, resource);
				record(templateScript, "", "", "");
				logger.info("Execute sql file {} success.", sqlFile.getAbsolutePath());
			}
		} catch (Exception e) {
			try {
				// Writes the failure with its stack trace under the same hash, but only while no
				// row for that hash exists yet.
				if(unique(templateScript, "", "")){
					record(templateScript, "", "", ExceptionUtil.stacktraceToString(e));
				}
			} catch (IOException e1) {
				logger.warn("执行文件记录失败", e1);
			}
			logger.warn("执行初始化SQL失败", e);
		} finally {
			// Runs whether or not a connection was obtained; releaseConnection ignores a null
			// connection.
			DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		}
		
		try {
			if(BeanUtils.isNotEmpty(schemas)){
				// The file is read again, so the schema pass does not depend on the first read
				// having succeeded.
				templateScript = FileUtils.readFileToString(sqlFile, "utf-8");
				
				for(OperatorParamter schema : schemas){
					String schemaScript = null;
					try {
						connection = jdbcTemplate.getDataSource().getConnection();
						
						if("ddl".equals(type)){
							// Both ddl and dml get the same schema substitution. Any other type
							// leaves schemaScript null.
							schemaScript = TenantSqlScriptUtil.formatSchema(templateScript, schema.getValue());
						}else if("dml".equals(type)){
							schemaScript = TenantSqlScriptUtil.formatSchema(templateScript, schema.getValue());
						}
						
						// schema.getKey() serves as the data source alias and schema.getValue() as
						// the schema name, so each tenant keeps its own run record.
						if(unique(templateScript, schema.getKey(), schema.getValue())){
							//指定dbschema执行sql
							org.springframework.core.io.Resource resource = new StringResource(schemaScript);
							ScriptUtils.executeSqlScript(connection, resource);
							record(templateScript, schema.getKey(), schema.getValue(), "");
							logger.info("Execute sql file {} of {} success.", sqlFile.getAbsolutePath(), schema.getValue());
						}
					} catch (Exception e) {
						try {
							if(unique(templateScript, schema.getKey(), schema.getValue())){
								record(templateScript, schema.getKey(), schema.getValue(), ExceptionUtil.stacktraceToString(e));
							}
						} catch (IOException e1) {
							logger.warn("执行文件记录失败", e1);
						}
						logger.warn("执行初始化SQL失败", e);
					} finally {
						// Each schema iteration takes and releases its own connection.
						DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
					}
				}
			}
		} catch (Exception e) {
			// Only failures outside the per-schema try block, such as re-reading the file, reach
			// here; they propagate through execute() and stop the remaining files.
			throw new BaseException(
					StateEnum.ERROR_SQL_INITIALIZE.getCode(),
					StateEnum.ERROR_SQL_INITIALIZE.getText(), e);
		}
	}
	
	
}
