/*
 * Converts date columns to timestamp when the metadata reports a dm database and com.lc.db.dm.fix
 * is not switched off. The columns are those whose isRealDate() is true in the tables returned by
 * tableMeta. A Redisson lock keyed by application name keeps concurrent instances from running the
 * conversion together, and the generated ALTER statements are sent to the database in one batch.
 */
package com.lc.ibps.base.db.bootstrap;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 达梦数据库字段修正：初始化时将日期类型字段修改为timestamp类型。
 */
public class DmDatabaseFixInitializable extends AbstractDatabaseInitializable {

	private static final Logger logger = LoggerFactory.getLogger(DmDatabaseFixInitializable.class);
	
	@Resource
	@Lazy
	private ITableMeta tableMeta;
	
	@Resource
	@Lazy
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Only the one-argument constructor assigns it, and execute() uses it without a check.
	 */
	private RedissonClient redissonClient;


	public DmDatabaseFixInitializable() {
		if (logger.isDebugEnabled()) {
			logger.debug(this.getClass().getSimpleName() + " init...");
		}
	}
	
	public DmDatabaseFixInitializable(RedissonClient redissonClient) {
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
		return "dm.database.fix";
	}

	public void initialize() {
		// On by default, but it only applies when the metadata reports the dm database type.
		boolean fix = AppUtil.getProperty("com.lc.db.dm.fix", Boolean.class, true);
		if(fix && "dm".equals(this.tableMeta.getDbType())){
			execute();
		}
	}
	
	/**
	 * 执行初始化。
	 */
	private void execute() {
		String key = "dm.database.auto.fix." + AppUtil.getProperty("spring.application.name");
		RLock rLock = redissonClient.getLock(key);
		try{
			long expireTime = AppUtil.getProperty("com.lc.db.dm.fix-expire-time", Long.class, 5000L);
			// Waits up to this many milliseconds (default 5000) for the lock; if it is still held
			// elsewhere, this instance skips the fix.
			boolean isLocked = rLock.tryLock(expireTime, TimeUnit.MILLISECONDS);
			if (isLocked && !tableMeta.isEmpty()) {
				if (logger.isInfoEnabled()) {
					logger.info("Starting to fix dm database------------------>");
				}

				List<Table> tables = this.tableMeta.getTableModelByName("");
				List<String> modifySqls = new ArrayList<String>();
				// For table T_A with date column CREATED_AT, the format yields "alter table T_A
				// modify CREATED_AT timestamp"; names are inserted unquoted, as the metadata
				// reports them.
				String alterSql = "alter table %s modify %s timestamp";
				for(Table table : tables){
					String tableName = table.getName();
					List<Column> columnList = table.getColumnList();
					for(Column column : columnList){
						if(column.isRealDate()){
							modifySqls.add(String.format(alterSql, tableName, column.getName()));
						}
					}
				}
				//执行修正sql
				if(BeanUtils.isNotEmpty(modifySqls)){
					jdbcTemplate.batchUpdate(modifySqls.toArray(new String[0]));
				}
	
				if (logger.isInfoEnabled()) {
					logger.info("Ending of fix dm database------------------>");
				}
			}
		}catch (Exception e) {
			throw new BaseException(e);
		}finally{
			// Skips the unlock when tryLock timed out, since this thread then does not hold the
			// lock.
			if (rLock.isHeldByCurrentThread()) {
				rLock.unlock();
			}
		}
	}
	
	
}
