/*
 * Reports the postgres database type; its index SQL comes from BaseIndexOperator.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import com.lc.ibps.base.db.table.base.BaseIndexOperator;

/**
 * PostgreSQL索引操作。
 */
public class PostgreSQLIndexOperator extends BaseIndexOperator {

	@Override
	public String getDbType() {
		return "postgres";
	}
}
