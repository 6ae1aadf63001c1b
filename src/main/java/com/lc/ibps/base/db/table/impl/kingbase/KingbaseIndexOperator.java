/*
 * Builds and runs index DDL for Kingbase and reads index definitions back from its system
 * catalogs. Every read fills the one catalog query template, sqlIdx, by String.format. Each result
 * row holds a single column, so mergeIndex folds the rows of one index into one Index. The
 * primary-key flag is then set by comparing an index's columns with the table's key columns from
 * getTableMeta. When tenancy is on, the schema comes from the tenant context; otherwise it is
 * current_schema().
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * 人大金仓数据库索引操作实现类。
 */
public class KingbaseIndexOperator extends BaseIndexOperator{
	/**
	 * Chunk size for key lookups in getTablesPKColsByNames: table names reach getPKColumns at most
	 * this many at a time.
	 */
	protected int BATCH_SIZE = 100;
	
	/**
	 * 索引查询SQL，占位符依次为：表模式名、表名条件、索引模式名、索引名条件。
	 */
	private final String sqlIdx = "SELECT tq.SCHEMA_NAME,\n        tq.TABLE_NAME,\n        tq.INDEX_NAME,\n        tp.ATTNAME COLUMN_NAME,\n        tp.ATTNUM,\n        tq.AMNAME,\n        tz.DESCRIPTION\n FROM  sys_attribute tp INNER join\n       (\n        SELECT td.nspname schema_name,\n        tc.relname table_name,\n        td.relname index_name,\n        UNNEST(indkey) attnum,\n        tc.oid taboid ,\n        td.oid indexoid,\n        tm.description,\n        td.amname\n        FROM sys_index ti \n        INNER JOIN (SELECT tc.oid,\n                           nspname ,\n                           relname\n                      FROM sys_class tc  \n                      INNER JOIN sys_namespace  tn ON ( tc.relnamespace = tn.oid) \n                      WHERE tc.relkind IN ('r','p')\n                     AND nspname = %s\n                    %s\n                            ) tc  ON ( ti.indrelid = tc. oid )\n          INNER JOIN (SELECT tc.oid,\n                           nspname ,\n                           relname ,\n                           tc.relam,\n                           ta.amname\n                      FROM sys_class tc  \n                      INNER JOIN sys_namespace  tn ON ( tc.relnamespace = tn.oid) \n                      LEFT JOIN  sys_am  ta ON (tc.relam = ta.oid)\n                      WHERE tc.relkind IN ('i','I') \n                      AND nspname = %s\n                      %s\n                            ) td\n        ON   (ti.indexrelid = td.oid)\n        LEFT JOIN  sys_description tm\n        ON (td.oid = tm.objoid)\n) tq\n        ON (tp.attrelid =tq.taboid AND tp.attnum = tq.attnum )\n        LEFT JOIN sys_description tz ON (  tz.objoid =tq.indexoid AND tz.objsubid = 0::oid )";
	
	public KingbaseIndexOperator(){
    }
	@Override
	public String getDbType() {
		return "kingbase";
	}
	
	/**
	 * 模式名。
	 * @param needQuot true时租户模式名加单引号返回，否则返回current_schema()。
	 */
	private String getSchema(boolean needQuot){
		// The fallback is the database function itself, evaluated at query time, not a quoted
		// literal.
		String schemaName = "current_schema()";
		if (TenantUtil.isTenantEnabled()) {
			String tenantId = TenantContext.getCurrentTenantId();
			String realSchemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			// Only a non-blank tenant schema with needQuot set replaces the fallback. Single
			// quotes in the name are doubled so it fits in a quoted literal, e.g. ab'c becomes
			// 'ab''c'.
			if(StringUtil.isNotBlank(realSchemaName) && needQuot){
				schemaName =  StringUtil.build("'", realSchemaName.replace("'", "''"), "'");
			}
		}
		return schemaName;
	}
	
	/**
	 * 根据索引对象生成相应的索引创建SQL
	 * @param index
	 * @return String
	 */
	@Override
	public String createIndexSql(Index index) {
		return genIndexDDL(index);
	}
	
	/**
	 * 创建索引
	 * @param index
	 * @exception SQLException
	 */
	@Override
	public void createIndex(Index index) throws SQLException{
		// The DDL is stored on the index before it runs, so the caller can read it either way.
		String sql = genIndexDDL(index);
		index.setIndexDdl(sql);
		execute(sql);
	}

	/**
	 * Example: type UNIQUE, name idx_a, table T and columns A, B give "CREATE  UNIQUE INDEX IDX_A
	 * ON T(A,B)"; only the index name is upper-cased. Expects at least one column, since the trim
	 * below removes the last character appended.
	 */
	private String genIndexDDL(Index index) {
		StringBuffer sql=new StringBuffer();
		sql.append("CREATE ");
		if(StringUtil.isNotEmpty(index.getIndexType())){
			sql.append(" ").append(index.getIndexType()).append(" ");
		}
		sql.append("INDEX ");
		sql.append(index.getIndexName().toUpperCase());
		sql.append(" ON ");
		sql.append(index.getTableName());
		sql.append("(");
		for(String field:index.getColumnList()){
			sql.append(field);
			sql.append(",");
		}
		sql.setLength(sql.length()-1);
		sql.append(")");
		return sql.toString();
	}

	/**
	 * 根据索引名返回删除索引的sql
	 * @param tableName
	 * @param indexName
	 * @return
	 */
	@Override
	public String dropIndexSql(String tableName, String indexName) {
		// The table name is not used; the index name is upper-cased as in genIndexDDL.
		return StringUtil.build("DROP INDEX ", indexName.toUpperCase());
	}
	
	/**
	 * 根据索引名删除索引
	 * @param tableName
	 * @param indexName
	 */
	@Override
	public void dropIndex(String tableName, String indexName) {
		String sql = dropIndexSql(tableName, indexName);
		execute(sql);
	}

	/**
	 * 根据索引名取得对应的索引对象
	 * @param tableName
	 * @param indexName
	 * @return Index或null
	 */
	public Index getIndex(String tableName,String indexName) {
		String schema = getSchema(true);
		String tblNameAnd = "AND relname = ?";
		String idxNameAnd = "AND relname = ?";
		// sqlIdx takes the schema expression verbatim in its first and third placeholders. Its
		// second and fourth placeholders take an optional relname condition for the table and
		// index subqueries, and an empty string means no filter. UNNEST(indkey) gives one row per
		// indexed column, so a two-column index returns two rows.
		String sql = String.format(sqlIdx, schema,tblNameAnd,schema,idxNameAnd);
		// Names are upper-cased before binding, so only catalog names stored in upper case match.
		List<Index> indexes = jdbcTemplate.query(sql, indexRowMapper(), tableName.toUpperCase(), indexName.toUpperCase());
		List<Index> indexList = mergeIndex(indexes);
		if(indexList.size()>0){
			// This uses the single-index overload. It prints and swallows an SQLException from the
			// key lookup, so the index is still returned.
			return markPKIndex(indexList.get(0));
		}
		return null;
	}
	 
	/**
	 * 根据sql取出候选索引集合
	 * @param sql
	 * @return List<Index>
	 */
	private List<Index> getIndexesBySql(String sql){
		return jdbcTemplate.query(sql, indexRowMapper());
	}
	
	/**
	 * Each row becomes an Index with exactly one column; mergeIndex relies on that single entry.
	 */
	private RowMapper<Index> indexRowMapper(){
		return new RowMapper<Index>(){
			@Override
			public Index mapRow(ResultSet rs, int rowNum)throws SQLException{
				Index index=new DefaultIndex();
				index.setTableName(rs.getString("TABLE_NAME"));
				index.setIndexName(rs.getString("INDEX_NAME"));
				List<String> columnList = new ArrayList<String>();
				columnList.add(rs.getString("COLUMN_NAME"));
				index.setColumnList(columnList);
				return index;
			}
		};
	}
	
	/**
	 * 合并联合索引
	 * @param indexes
	 * @return List<Index>
	 */
	private List<Index> mergeIndex(List<Index> indexes) {
		// Example: rows (T, IDX1, A), (T, IDX1, B), (T, IDX2, C) become IDX1 [A,B] and IDX2 [C].
		// Columns keep row order, and the first row's list is extended in place.
		List<Index> indexList=new ArrayList<Index>();
		for(Index index:indexes){
			boolean found=false;
			for(Index existingIndex:indexList){
				if(index.getIndexName().equals(existingIndex.getIndexName()) 
						&&index.getTableName().equals(existingIndex.getTableName())){
					existingIndex.getColumnList().add(index.getColumnList().get(0));
					found=true;
					break;
				}
			}
			if(!found) indexList.add(index);
		}
		
		return indexList;
	} 
	
	/**
	 * 判断索引是否是主键索引
	 * @param indexList
	 * @throws SQLException 
	 */
	private List<Index> markPKIndex(List<Index> indexList) throws SQLException{
		List<String> tableNames = new ArrayList<String>();
		for(Index index:indexList){
			if(!tableNames.contains(index.getTableName())){
				tableNames.add(index.getTableName());
			}
		}
		Map<String,List<String>> tablePKColsMaps = this.getTablesPKColsByNames(tableNames);
		for(Index index : indexList){
			// A table missing from the map yields null, which never equals a non-null column list.
			if(isListEqual(index.getColumnList(), tablePKColsMaps.get(index.getTableName()))){
				index.setPkIndex(true);
			}else{
				index.setPkIndex(false);
			}
		}
		return indexList;
	}
	
	/**
	 * 查询多表主键字段集合
	 * @param tableNames
	 */
	private Map<String,List<String>> getTablesPKColsByNames(List<String> tableNames) throws SQLException{
		Map<String,List<String>> tableMaps = new HashMap<String,List<String>>();
		List<String> names = new ArrayList<String>();
		// Counting from 1 flushes a batch at each multiple of BATCH_SIZE and at the last name, so
		// 250 names give batches of 100, 100 and 50. An empty list makes no lookup and returns an
		// empty map.
		for(int i=1;i<=tableNames.size();i++){
			names.add(tableNames.get(i-1));
			if(i%BATCH_SIZE == 0 || i== tableNames.size() ){
				Map<String,List<String>> map = getPKColumns(names);
				tableMaps.putAll(map);
				names.clear();
			}
		}
		return tableMaps;
	}
	
	/**
	 * 查询多表主键字段集合
	 * @param tableNames
	 */
	private Map<String,List<String>> getPKColumns(List<String> tableNames) throws SQLException{
		return this.getTableMeta().getPKColumns(tableNames);
	}
	
	/**
	 * 查单表主键字段集合
	 * @param tableName
	 */
	private List<String> getPKColumns(String tableName) throws SQLException{
		return this.getTableMeta().getPKColumns(tableName);
	}
	
	/**
	 * 判断是否是特定主键索引
	 * @param index
	 * @return Index
	 */
	private Index markPKIndex(Index index) {
		try {
			List<String> pkCols = this.getPKColumns(index.getTableName());	
			if(isListEqual(index.getColumnList(), pkCols)){
				index.setPkIndex(true);
			}else{
				index.setPkIndex(false);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return index;
	}
	
	
	/**
	 * 判断两个列表的内容是否相等（不管顺序）
	 * @param list1
	 * @param list2
	 * @return
	 */
	private boolean isListEqual(List<String> list1, List<String> list2){
		// Order is ignored: [A,B] equals [B,A]. Sizes must match and list1 must contain every
		// element of list2. Two nulls are equal; one null is not.
		if(list1 == null && list2 == null){
			return true;
		}
		if(list1 != null && list2 != null){
			if(list1.size() != list2.size()){
				return false;
			}else{
				if(list1.containsAll(list2)){
					return true;
				}else{
					return false;
				}
			}
		}else{
			return false;
		}
	}

	/**
	 * 重建索引
	 * @param tableName
	 * @param indexName
	 */
	public void rebuildIndex(String tableName,String indexName) {
		// The table name is unused, and the index name is used as given, not upper-cased.
		String sql=StringUtil.build("ALTER INDEX ", indexName," REBUILD");
		execute(sql);
	}
	
	/**
	 * 模糊匹配索引
	 * @param indexName
	 * @return List<Index>
	 * @throw SQLException
	 */
	public List<Index> getIndexByFuzzyMatch(String indexName) throws SQLException{
		String schema = getSchema(true);
		// Only the index subquery is filtered, by the upper-cased name wrapped in %, so any index
		// in the schema whose name contains it matches.
		String sql = String.format(sqlIdx, schema, "", schema, "AND relname LIKE ?");
		List<Index> indexes = jdbcTemplate.query(sql, indexRowMapper(), StringUtil.build("%", indexName.toUpperCase(), "%"));
		List<Index> indexList = mergeIndex(indexes);
		if(indexList.size()>0){
			return indexList;
		}
		// Callers get null, not an empty list, when nothing matches.
		return null;
	}

	/**
	 * 根据表名取得对应的索引对象集合
	 * @param String tableName
	 * @return List<Index>
	 * @throws SQLException
	 */
	public List<Index> getIndexsByTable(String tableName) throws SQLException {
		String schema = getSchema(true);
		String sql = String.format(sqlIdx, schema, "AND relname = ?", schema, "");
		List<Index> indexes = jdbcTemplate.query(sql, indexRowMapper(), tableName.toUpperCase());
		List<Index> indexList = mergeIndex(indexes);
		// The list overload marks these same objects in place, so its return value is not needed
		// here; its SQLException propagates.
		markPKIndex(indexList);
		return indexList;
	}
}
