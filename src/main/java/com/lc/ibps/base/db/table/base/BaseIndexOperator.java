package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;

/**
 * 索引操作父类。
 */
public abstract class BaseIndexOperator extends BaseDbType implements IIndexOperator {

	/**
	 * 容器中的表元数据
	 */
	public ITableMeta getTableMeta() {
		return AppUtil.getBean(ITableMeta.class);
	}
}
