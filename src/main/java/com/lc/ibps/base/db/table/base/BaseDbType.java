package com.lc.ibps.base.db.table.base;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IDbType;
import com.lc.ibps.base.framework.table.IDialect;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 基础DbType
 *
 *
 */
public class BaseDbType implements IDbType {
	//线程本地变量
	private ThreadLocal<String> needLocal = new TransmittableThreadLocal<String>();
	private ThreadLocal<String> currentAlias = new TransmittableThreadLocal<String>();

    /**
     * <p>Description: 设置线程本地变量</p>
     */
    @Override
	public void setNeedLocal(String value) {
		needLocal.set(value);
	}

    /**
     * <p>Description: 获得线程本地变量</p>
     */
    @Override
	public boolean isNeedLocal() {
		return StringUtil.isNotBlank(needLocal.get());
	}

    /**
     * <p>Description: 删除线程本地变量</p>
     */
    @Override
	public void removeNeedLocal() {
		needLocal.remove();
	}

	@Override
	public void setCurrentAlias(String value) {
		currentAlias.set(value);
	}
	@Override
	public String getCurrentAlias() {
		return currentAlias.get();
	}
	@Override
	public void removeCurrentAlias() {
		currentAlias.remove();
	}

    protected JdbcTemplate jdbcTemplate;

    protected ICommonDao<?> commonDao;

    protected Dialect dialect;

    @Override
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
	public void setCommonDao(ICommonDao<?> commonDao) {
        this.commonDao = commonDao;
    }

    @Override
	public void setDialect(IDialect dialect) {
        this.dialect = (Dialect) dialect;
    }

    /**
     * <p>Description: 执行sql </p>
     */
    protected void execute(String sql) {
        jdbcTemplate.execute(sql);
    }

    /**
     * <p>Description: 获取dbType </p>
     */
    @Override
	public String getDbType() {
		return DbUtil.getCurDBtype();
	}

}
