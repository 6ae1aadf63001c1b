/*
 * Shared helpers for table metadata classes. They resolve the schema with a tenant override, and
 * they run a table-list query whose TABLE_NAME and COMMENTS rows become Table objects, optionally
 * paged. They also build name maps and placeholder lists. Paging uses the inherited dialect and
 * jdbcTemplate; the dialect is created from getDbType on first use when none was set.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 表元数据父类。
 */
public abstract class BaseTableMeta extends BaseDbType implements ITableMeta {

	/**
	 * 按数据源别名取表，默认与不带别名的方法相同
	 */
	public Table getTableByName(String alias, String tableName) {
		return getTableByName(tableName);
	}

	/**
	 * 按数据源别名取字段，默认与不带别名的方法相同
	 */
	public List<Column> getColumnsByTableName(String alias, String tableName) {
		return getColumnsByTableName(tableName);
	}

	/**
	 * 当前数据源的schema，启用租户时用租户的schema
	 */
	protected String getSchemaName() {
		String schema = DbUtil.getDBSchemaByAlias(getCurrentAlias());
		if (TenantUtil.isTenantEnabled()) {
			// A blank tenant schema keeps the data-source schema, so tenant mode falls back
			// instead of failing.
			String tenantSchema = TenantUtil.TenantSchemaUtil.getRealSchemaName(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
			if (StringUtil.isNotBlank(tenantSchema)) {
				schema = tenantSchema;
			}
		}
		return schema;
	}

	/**
	 * 执行列为 TABLE_NAME、COMMENTS 的表查询，注释为空时用表名；分页时用方言统计总数并分页，返回带分页结果的列表
	 */
	protected List<Table> queryTables(String sql, List<Object> args, Page page) {
		PageResult pageResult = null;
		if (page != null) {
			// Created from the database type only when no dialect was injected; the instance is
			// then kept for later calls.
			if (dialect == null) {
				dialect = DatabaseFactory.getDialect(getDbType());
			}
			// The total is counted on the unpaged SQL with the same arguments, before the SQL is
			// rewritten for the page.
			int total = jdbcTemplate.queryForObject(dialect.getCountString(sql), Integer.class, args.toArray());
			pageResult = new PageResult(page.getPageNo(), page.getPageSize(), total);
			// The start index comes from the page. For example, page 2 of size 20 starts at 20.
			sql = dialect.getLimitString(sql, page.getStartIndex(), page.getPageSize());
		}
		List<Table> tables = new ArrayList<Table>();
		for (Map<String, Object> row : jdbcTemplate.queryForList(sql, args.toArray())) {
			Table table = new DefaultTable();
			table.setName((String) row.get("TABLE_NAME"));
			String comment = (String) row.get("COMMENTS");
			// A blank comment falls back to the table name, so each table has display text.
			table.setComment(StringUtil.isBlank(comment) ? table.getName() : comment);
			tables.add(table);
		}
		// Without a page, a plain list is returned; with a page, a PageList carrying the counted
		// total.
		return pageResult == null ? tables : new PageList<Table>(tables, pageResult);
	}

	/**
	 * 表名到注释
	 */
	protected static Map<String, String> toNameMap(List<Table> tables) {
		// LinkedHashMap keeps the order of the given list. A repeated name keeps its first
		// position but takes the last comment.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Table table : tables) {
			map.put(table.getName(), table.getComment());
		}
		return map;
	}

	/**
	 * count 个以逗号分隔的参数占位
	 */
	protected static String placeholders(int count, String placeholder) {
		// For example, count 3 with upper(?) gives upper(?),upper(?),upper(?); count 0 gives an
		// empty string.
		return String.join(",", Collections.nCopies(count, placeholder));
	}
}
