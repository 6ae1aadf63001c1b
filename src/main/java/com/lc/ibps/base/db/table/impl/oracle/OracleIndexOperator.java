/*
 * Reports the oracle database type and takes its index SQL from BaseIndexOperator unchanged.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.base.db.table.base.BaseIndexOperator;

/**
 * Oracle索引操作（达梦同用）：标准的 CREATE INDEX / DROP INDEX。
 */
public class OracleIndexOperator extends BaseIndexOperator {

	@Override
	public String getDbType() {
		return "oracle";
	}
}
