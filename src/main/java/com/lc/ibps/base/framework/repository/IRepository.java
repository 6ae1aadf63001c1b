package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.entity.PO;

import java.io.Serializable;
import java.util.List;

/**
 * 仓库，由宿主应用实现。
 */
public interface IRepository<PK extends Serializable, P extends PO<PK>> {
	/**
	 * 按Mybatis语句键查询
	 */
	List<P> queryByKey(String sqlKey, String countKey, QueryFilter queryFilter, boolean flag);

	/**
	 * 按主键取对象
	 */
	P get(PK id);
}
