/*
 * Contract for running native SQL without entity mapping. Execute methods run statements singly or
 * in batches. Query methods return rows, either plain, paged, or filtered through a QueryFilter.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;

import java.util.List;
import java.util.Map;

/**
 * 执行原生SQL的DAO。Map参数的方法绑定SQL中的 #{name}，Object[] 参数的方法按顺序绑定 ?。
 */
public interface ICommonDao<T> {
	void execute(String sql);

	void execute(String sql, Object[] params);

	/**
	 * Runs the SQL once per parameter array; the map form groups such batches by SQL text.
	 */
	void execute(String sql, List<Object[]> params);

	void execute(Map<String, List<Object[]>> sqls);

	void executeOfMap(String sql, Map<String, Object> params);

	void executeOfMaps(String sql, List<Map<String, Object>> params);

	void executeOfMaps(Map<String, List<Map<String, Object>>> sqls);

	List<?> query(String sql);

	List<?> query(String sql, Page page);

	List<?> query(String sql, Object[] params);

	<E> List<E> queryForList(String sql, QueryFilter queryFilter, Map<String, Object> params);

	<E> List<E> queryPksForList(String pk, String sql, QueryFilter queryFilter, Map<String, Object> params);

	List<?> queryForListPage(String sql, QueryFilter queryFilter, Map<String, Object> params);

	/**
	 * Paging driven by an explicit count query, start index and page size instead of a Page or
	 * QueryFilter.
	 */
	List<?> queryByCusPage(String sql, String countSql, Map<String, Object> params, Integer startIndex, Integer pageSize);

	/**
	 * Same as queryForListPage but takes a primary-key column name as well.
	 */
	List<?> queryPksForListPage(String pk, String sql, QueryFilter queryFilter, Map<String, Object> params);

	/**
	 * 过滤器的参数，加上 whereSql 和 orderBySql
	 */
	Map<String, Object> parseQueryFilter(QueryFilter queryFilter);
}
