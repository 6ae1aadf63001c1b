/*
 * Dameng table metadata: reuses the Oracle queries and mapping and changes only the reported type.
 */
package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.base.db.table.impl.oracle.OracleTableMeta;

/**
 * 达梦表元数据：与Oracle相同的USER_*数据字典，类型为dm。
 */
public class DmTableMeta extends OracleTableMeta {

	@Override
	public String getDbType() {
		return "dm";
	}
}
