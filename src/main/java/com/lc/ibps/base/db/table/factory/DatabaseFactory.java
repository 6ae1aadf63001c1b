/*
 * Registry mapping a database type key to suppliers of its table metadata, table operator, index
 * operator and dialect. Each getter looks up the key and calls the supplier, so every call returns
 * a new instance with no dependencies set. Callers such as the factory beans inject those
 * dependencies and cache the result. Keys are exact, case-sensitive strings, and an unknown or
 * null key raises IllegalArgumentException.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.mybatis.dialect.KingbaseDialect;
import com.lc.ibps.base.db.mybatis.dialect.MySQLDialect;
import com.lc.ibps.base.db.mybatis.dialect.OracleDialect;
import com.lc.ibps.base.db.mybatis.dialect.PostgreSQLDialect;
import com.lc.ibps.base.db.table.impl.dm.DmIndexOperator;
import com.lc.ibps.base.db.table.impl.dm.DmTableMeta;
import com.lc.ibps.base.db.table.impl.dm.DmTableOperator;
import com.lc.ibps.base.db.table.impl.kingbase.KingbaseIndexOperator;
import com.lc.ibps.base.db.table.impl.kingbase.KingbaseTableMeta;
import com.lc.ibps.base.db.table.impl.kingbase.KingbaseTableOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableMeta;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableOperator;
import com.lc.ibps.base.db.table.impl.oracle.OracleIndexOperator;
import com.lc.ibps.base.db.table.impl.oracle.OracleTableMeta;
import com.lc.ibps.base.db.table.impl.oracle.OracleTableOperator;
import com.lc.ibps.base.db.table.impl.postgre.PostgreSQLIndexOperator;
import com.lc.ibps.base.db.table.impl.postgre.PostgreTableMeta;
import com.lc.ibps.base.db.table.impl.postgre.PostgreTableOperator;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 按数据库类型创建表元数据、表操作、索引操作和方言的新实例。
 */
public class DatabaseFactory {
	/**
	 * Filled once in the static initializer and only read afterwards.
	 */
	private static final Map<String, Row> ROWS = new HashMap<String, Row>();

	static {
		// Constructor references delay creation until a getter is called.
		ROWS.put("mysql", new Row(MySQLTableMeta::new, MySQLTableOperator::new, MySQLIndexOperator::new, MySQLDialect::new));
		ROWS.put("postgres", new Row(PostgreTableMeta::new, PostgreTableOperator::new, PostgreSQLIndexOperator::new, PostgreSQLDialect::new));
		ROWS.put("kingbase", new Row(KingbaseTableMeta::new, KingbaseTableOperator::new, KingbaseIndexOperator::new, KingbaseDialect::new));
		ROWS.put("oracle", new Row(OracleTableMeta::new, OracleTableOperator::new, OracleIndexOperator::new, OracleDialect::new));
		// dm uses OracleDialect for paging and dates but has its own metadata and operator
		// classes.
		ROWS.put("dm", new Row(DmTableMeta::new, DmTableOperator::new, DmIndexOperator::new, OracleDialect::new));
	}

	private static Row row(String dbType) {
		Row row = ROWS.get(dbType);
		// For example, MySQL written in capitals, or any unregistered name, has no row and fails
		// here.
		if (row == null) {
			throw new IllegalArgumentException(StringUtil.build("Unsupported db type: ", dbType));
		}
		return row;
	}

	public static ITableMeta getTableMeta(String dbType) {
		// A new instance on every call; nothing is cached in this class.
		return row(dbType).tableMeta.get();
	}

	public static ITableOperator getTableOperator(String dbType) {
		return row(dbType).tableOperator.get();
	}

	public static IIndexOperator getIndexOperator(String dbType) {
		return row(dbType).indexOperator.get();
	}

	public static Dialect getDialect(String dbType) {
		return row(dbType).dialect.get();
	}

	/**
	 * 一种数据库类型的各实现
	 */
	private static final class Row {
		private final Supplier<ITableMeta> tableMeta;
		private final Supplier<ITableOperator> tableOperator;
		private final Supplier<IIndexOperator> indexOperator;
		private final Supplier<Dialect> dialect;

		private Row(Supplier<ITableMeta> tableMeta, Supplier<ITableOperator> tableOperator, Supplier<IIndexOperator> indexOperator, Supplier<Dialect> dialect) {
			this.tableMeta = tableMeta;
			this.tableOperator = tableOperator;
			this.indexOperator = indexOperator;
			this.dialect = dialect;
		}
	}
}
