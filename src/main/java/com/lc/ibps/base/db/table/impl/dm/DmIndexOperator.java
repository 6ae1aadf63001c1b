/*
 * Dameng index operator: inherits all the Oracle index DDL and changes only the reported type.
 */
package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.base.db.table.impl.oracle.OracleIndexOperator;

/**
 * 达梦索引操作：与Oracle相同的索引DDL，类型为dm。
 */
public class DmIndexOperator extends OracleIndexOperator {

	@Override
	public String getDbType() {
		return "dm";
	}
}
