/*
 * Dameng table operator: reuses the Oracle DDL and changes only the reported type.
 */
package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.base.db.table.impl.oracle.OracleTableOperator;

/**
 * 达梦表操作：与Oracle相同的DDL，类型为dm。
 */
public class DmTableOperator extends OracleTableOperator {

	@Override
	public String getDbType() {
		return "dm";
	}
}
