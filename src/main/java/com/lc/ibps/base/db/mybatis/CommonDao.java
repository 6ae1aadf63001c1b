/*
 * Runs caller-supplied SQL through MyBatis or JdbcTemplate. For filtered queries, it first splices
 * a QueryFilter's condition tree and sort list into that SQL. Filtered and paged calls go through
 * buildSql and then either select or page. page counts rows with the dialect's count wrapper and
 * then fetches one slice with the dialect's limit form. The dialect follows the current thread's
 * database type.
 */
package com.lc.ibps.base.db.mybatis;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.ICommonDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 执行原生SQL。SQL经 conf/ibps-mapping-all.xml 的语句（${sql}）交给MyBatis，其中的 #{name} 从参数Map绑定；
 * Object[] 参数按顺序绑定 ?，用同一数据源上的JdbcTemplate执行。两者都加入Spring事务。
 */
public class CommonDao<T> implements ICommonDao<T> {
	/**
	 * Statement ids are this class's full name plus ".execute", ".query" or ".count", so the
	 * mapping must use that namespace.
	 */
	private static final String NAMESPACE = CommonDao.class.getName();
	private static final String SQL = "sql";

	@Resource
	private SqlSessionTemplate sqlSessionTemplate;

	/**
	 * Built on first use in getJdbcTemplate rather than injected.
	 */
	private JdbcTemplate jdbcTemplate;

	private JdbcTemplate getJdbcTemplate() {
		if (jdbcTemplate == null) {
			// Uses the DataSource of the MyBatis environment, so both execution paths hit the same
			// database.
			jdbcTemplate = new JdbcTemplate(sqlSessionTemplate.getConfiguration().getEnvironment().getDataSource());
		}
		return jdbcTemplate;
	}

	private static Map<String, Object> params(String sql, Map<String, ?> params) {
		// Copies into a new map, so the caller's map is never changed.
		Map<String, Object> map = new HashMap<String, Object>();
		if (params != null) {
			map.putAll(params);
		}
		// Put last, so a caller parameter named "sql" is overwritten.
		map.put(SQL, sql);
		return map;
	}

	@Override
	public void execute(String sql) {
		// A null map yields a parameter map that holds only "sql".
		executeOfMap(sql, null);
	}

	@Override
	public void execute(String sql, Object[] params) {
		getJdbcTemplate().update(sql, params);
	}

	@Override
	public void execute(String sql, List<Object[]> params) {
		// All the arrays go in one JDBC batch, one row per array.
		getJdbcTemplate().batchUpdate(sql, params);
	}

	@Override
	public void execute(Map<String, List<Object[]>> sqls) {
		for (Map.Entry<String, List<Object[]>> entry : sqls.entrySet()) {
			// Each SQL is its own batch, in the map's iteration order.
			execute(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void executeOfMap(String sql, Map<String, Object> params) {
		sqlSessionTemplate.update(NAMESPACE + ".execute", params(sql, params));
	}

	@Override
	public void executeOfMaps(String sql, List<Map<String, Object>> params) {
		for (Map<String, Object> param : params) {
			// Runs one MyBatis update per map, with no batching.
			executeOfMap(sql, param);
		}
	}

	@Override
	public void executeOfMaps(Map<String, List<Map<String, Object>>> sqls) {
		for (Map.Entry<String, List<Map<String, Object>>> entry : sqls.entrySet()) {
			executeOfMaps(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public List<?> query(String sql) {
		return select(sql, null);
	}

	@Override
	public List<?> query(String sql, Page page) {
		// Passes no parameters, so this sql cannot hold #{} placeholders.
		Dialect dialect = getDialect();
		return page(sql, dialect.getCountString(sql), null, page.getStartIndex(), page.getPageSize());
	}

	@Override
	public List<?> query(String sql, Object[] params) {
		// JdbcTemplate returns each row as a map from column name to value.
		return getJdbcTemplate().queryForList(sql, params);
	}

	@Override
	public <E> List<E> queryForList(String sql, QueryFilter queryFilter, Map<String, Object> params) {
		return select(buildSql(sql, queryFilter), filterParams(queryFilter, params));
	}

	@Override
	public <E> List<E> queryPksForList(String pk, String sql, QueryFilter queryFilter, Map<String, Object> params) {
		// Rows come back as column maps, and pks picks the key column out of them.
		List<Map<String, Object>> rows = queryForList(sql, queryFilter, params);
		return pks(pk, rows);
	}

	@Override
	public List<?> queryForListPage(String sql, QueryFilter queryFilter, Map<String, Object> params) {
		String filterSql = buildSql(sql, queryFilter);
		Page page = queryFilter.getPage();
		// The count is built from the filtered SQL, so the total matches the filter, and both
		// statements bind the same parameters.
		return page(filterSql, getDialect().getCountString(filterSql), filterParams(queryFilter, params), page.getStartIndex(), page.getPageSize());
	}

	@Override
	public List<?> queryByCusPage(String sql, String countSql, Map<String, Object> params, Integer startIndex, Integer pageSize) {
		// Here the caller supplies its own count SQL instead of the dialect wrapper.
		return page(sql, countSql, params, startIndex, pageSize);
	}

	@Override
	public List<?> queryPksForListPage(String pk, String sql, QueryFilter queryFilter, Map<String, Object> params) {
		// The cast holds because queryForListPage returns page's PageList.
		PageList<Map<String, Object>> rows = (PageList<Map<String, Object>>) queryForListPage(sql, queryFilter, params);
		// Keeps the page result of the row query with the extracted keys.
		return new PageList<Object>(pks(pk, rows), rows.getPageResult());
	}

	@Override
	public Map<String, Object> parseQueryFilter(QueryFilter queryFilter) {
		Map<String, Object> map = new HashMap<String, Object>(queryFilter.getParams());
		// This fragment has no WHERE keyword and is empty when there is no filter, for mappers
		// that add it themselves.
		map.put("whereSql", queryFilter.hasFilter() ? queryFilter.getFieldLogic().getSql() : "");
		map.put("orderBySql", getOrderBySql(queryFilter));
		return map;
	}

	private <E> List<E> select(String sql, Map<String, Object> params) {
		return sqlSessionTemplate.selectList(NAMESPACE + ".query", params(sql, params));
	}

	/**
	 * 用当前数据库类型的方言分页
	 */
	private PageList<Object> page(String sql, String countSql, Map<String, Object> params, int startIndex, int pageSize) {
		// The count runs first, on its own wrapped SQL with the same parameters.
		Integer total = sqlSessionTemplate.selectOne(NAMESPACE + ".count", params(countSql, params));
		List<Object> list = select(getDialect().getLimitString(sql, startIndex, pageSize), params);
		// pageSize must be above zero because it is used as a divisor. startIndex 20 with pageSize
		// 10 gives page 3.
		return new PageList<Object>(list, new PageResult(startIndex / pageSize + 1, pageSize, total));
	}

	private Dialect getDialect() {
		// Looked up on every call, so changing DbContextHolder changes the paging syntax.
		return DatabaseFactory.getDialect(DbUtil.getCurDBtype());
	}

	/**
	 * 过滤器的参数加上调用方的参数（后者优先）
	 */
	private static Map<String, Object> filterParams(QueryFilter queryFilter, Map<String, Object> params) {
		Map<String, Object> map = new HashMap<String, Object>(queryFilter.getParams());
		if (params != null) {
			// Caller keys overwrite filter keys with the same name.
			map.putAll(params);
		}
		return map;
	}

	/**
	 * 过滤条件加在原SQL顶层的 GROUP BY / ORDER BY 之前（原SQL顶层已有WHERE时，原条件加括号后用AND连接）；
	 * 过滤器的排序排在原SQL的排序之前
	 */
	private static String buildSql(String sql, QueryFilter queryFilter) {
		// Finds the first top-level GROUP or ORDER. Everything from there is kept aside as tail,
		// so the filter goes before it.
		int end = indexOfKeyword(sql, "group", "order");
		String tail = end < 0 ? "" : sql.substring(end);
		StringBuilder sb = new StringBuilder(end < 0 ? sql : sql.substring(0, end));
		if (queryFilter.hasFilter()) {
			int where = indexOfKeyword(sb.toString(), "where");
			if (where < 0) {
				sb.append(" WHERE (");
			} else {
				// Inserts " (" right after the five letters of WHERE and wraps the original
				// condition. Take "select * from t where a=1 order by b" with filter "x = #{x}"
				// and sort "c DESC": the result is "select * from t where ( a=1 ) AND (x = #{x})
				// ORDER BY c DESC, b".
				sb.insert(where + 5, " (").append(") AND (");
			}
			sb.append(queryFilter.getFieldLogic().getSql()).append(") ");
		}
		String orderBySql = getOrderBySql(queryFilter);
		if (StringUtil.isNotBlank(orderBySql)) {
			int orderBy = indexOfKeyword(tail, "order");
			// When the tail has an ORDER BY, the filter's sorts come first and the original keys
			// follow after a comma. Otherwise " ORDER BY ..." is appended.
			tail = orderBy < 0 ? StringUtil.build(tail, " ORDER BY ", orderBySql)
					: StringUtil.build(tail.substring(0, orderBy), "ORDER BY ", orderBySql, ", ", tail.substring(orderBy).replaceFirst("(?i)^order\\s+by\\s", ""));
		}
		return sb.append(tail).toString();
	}

	/**
	 * 括号和引号之外第一个关键字（任一）的位置，没有时为 -1
	 */
	private static int indexOfKeyword(String sql, String... keywords) {
		// Tracks the parenthesis depth so that keywords in subqueries are ignored.
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				// Each single quote flips the quoted state, so keywords inside string literals are
				// ignored.
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && (i == 0 || !Character.isJavaIdentifierPart(sql.charAt(i - 1)))) {
				for (String keyword : keywords) {
					int next = i + keyword.length();
					if (sql.regionMatches(true, i, keyword, 0, keyword.length()) && (next == sql.length() || !Character.isJavaIdentifierPart(sql.charAt(next)))) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	private static String getOrderBySql(QueryFilter queryFilter) {
		List<String> sorts = new ArrayList<String>();
		if (BeanUtils.isNotEmpty(queryFilter.getFieldSortList())) {
			for (FieldSort fieldSort : queryFilter.getFieldSortList()) {
				sorts.add(StringUtil.build(fieldSort.getField(), " ", fieldSort.getDirection()));
			}
		}
		// No sorts join to the empty string, which buildSql treats as no ORDER BY.
		return String.join(", ", sorts);
	}

	/**
	 * 每行中主键列的值（列名不区分大小写）
	 */
	@SuppressWarnings("unchecked")
	private static <E> List<E> pks(String pk, List<Map<String, Object>> rows) {
		List<E> pks = new ArrayList<E>();
		for (Map<String, Object> row : rows) {
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				// Rows without the column add nothing. A row with two keys that differ only in
				// case adds both.
				if (entry.getKey().equalsIgnoreCase(pk)) {
					pks.add((E) entry.getValue());
				}
			}
		}
		return pks;
	}
}
