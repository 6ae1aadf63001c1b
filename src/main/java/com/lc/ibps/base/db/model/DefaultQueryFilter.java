/*
 * Holds a query description: a tree of where clauses (a root FieldLogic whose clauses are
 * QueryField leaves or nested FieldLogic groups), plus paging, sort, group and fetch lists, and a
 * map of raw parameters. The add methods append leaves or groups to the root group's clause list,
 * and most of them name the bound parameter through createParam so that a repeated field name gets
 * a distinct parameter name. getParams walks the tree depth-first to collect each leaf's value
 * under its parameter name, then lays the raw parameters over it. removeFilter walks the same tree
 * to drop leaves by field name. The add, remove and toString methods dereference the root group,
 * so they need it to be non-null.
 */
package com.lc.ibps.base.db.model;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.RandomUtil;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.base.query.WhereClause;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultQueryFilter implements QueryFilter {

    private static final long serialVersionUID = -6601726370899668095L;

    private Page page = new DefaultPage();
    private List<FieldSort> fieldSortList = new ArrayList<>();
    private List<String> fieldGroupList = new ArrayList<>();
    private List<String> fieldFetchList = new ArrayList<>();
    /**
     * Raw parameters from addParamsFilter, kept in insertion order; they never become clauses and
     * are only merged into the result of getParams.
     */
    private Map<String, Object> params = new LinkedHashMap<>();

    /**
     * Root condition group, which starts empty; the constructor or the setter may replace it or
     * set it to null, after which hasFilter returns false and getParams returns only the raw
     * parameters.
     */
    private FieldLogic fieldLogic = new DefaultFieldLogic();
    private String thirdpartyParams;
    /**
     * Counts how many times createParam was asked for each name; it lives as long as this filter
     * and is never cleared here, so every request after the first for a name gets a suffixed name.
     */
    private Map<String, Integer> localParams = new HashMap<>();

    /**
     * Reports a filter only when a root group exists and its getSql text is not blank.
     */
    @Override
    public boolean hasFilter() {
        if (fieldLogic == null) {
            return false;
        }
        // 查询条件为空
        if (StringUtil.isBlank(fieldLogic.getSql())) {
            return false;
        }
        return true;
    }

    /**
     * where 条件中参数名不能重复，不然会报错 比如t.is_staff = #{1} and p.is_staff=#{2} 同name查询语句
     *
     * @param param
     * @return
     */
    public String createParam(String param) {
        // Hutool's Assert throws IllegalArgumentException for a null, empty or whitespace-only
        // name.
        Assert.notBlank(param);
        // With no root group the name comes back unchanged and is not counted.
        if (fieldLogic == null) {
            return param;
        }
        Integer count = localParams.getOrDefault(param, 0);
        // The first request for "name" stores count 1 and returns "name"; the second stores 2 and
        // returns "name_query_" followed by a random five-digit number, so two clauses on one
        // column bind to different parameters.
        if (count > 0) {
            localParams.put(param, count + 1);
            return StringUtil.build(param, "_query_", RandomUtil.randomInt(10000, 99999));
        } else {
            localParams.put(param, count + 1);
        }
        return param;
    }

    @Override
    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * 设置分页,只返回第一条记录
     */
    public void setPageLimitOne() {
        // Replaces any earlier page object, with its settings, by a new DefaultPage(1, 1).
        page = new DefaultPage(1, 1);
    }

    /**
     * Returns the live raw-parameter map itself, not the merged view, so changes made through it
     * show up in later getParams calls.
     */
    public Map<String, Object> getOriginParams() {
        return params;
    }

    /**
     * 获取所有查询的条件参数集合,默认包含链式方法添加的参数
     */
    @Override
    public Map<String, Object> getParams() {
        // A new map is built on every call, with tree values first; putAll then overwrites any
        // tree value whose key matches a raw parameter.
        Map<String, Object> tempParams = new LinkedHashMap<>();
        // With no condition tree only the raw params are returned, as hasFilter allows.
        if (fieldLogic != null) {
            initParams(fieldLogic, tempParams);
        }
        tempParams.putAll(params); // 获取调用addParamsFilter直接赋值的参数
        return tempParams;
    }

    public DefaultQueryFilter() {

    }

    /**
     * A null group is accepted here, but addFilter, removeFilter and toString would then fail on
     * it.
     */
    public DefaultQueryFilter(FieldLogic fieldLogic) {
        this.fieldLogic = fieldLogic;
    }

    @Override
    public FieldLogic getFieldLogic() {
        return fieldLogic;
    }

    public void setFieldLogic(FieldLogic fieldLogic) {
        this.fieldLogic = fieldLogic;
    }

    public String getThirdpartyParams() {
        return thirdpartyParams;
    }

    public void setThirdpartyParams(String thirdpartyParams) {
        this.thirdpartyParams = thirdpartyParams;
    }

    /**
     * 获取查询条件参数的集合
     */
    private void initParams(FieldLogic fieldLogic, Map<String, Object> tempParams) {
        // Recurses into nested groups in clause order, so when two leaves reduce to the same key
        // the later one's value is kept; IS_NULL and NOTNULL leaves are skipped because they bind
        // no value.
        List<WhereClause> list = fieldLogic.getWhereClauses();
        for (WhereClause clause : list) {
            if (clause instanceof QueryField) {
                // 字段
                QueryField queryField = (QueryField) clause;

                // 添加条件参数
                // 判断是否为isNull或者notNull 不加入参数
                if (!QueryOP.IS_NULL.equals(queryField.getCompare()) && !QueryOP.NOTNULL.equals(queryField.getCompare())) {
                    String paramName = queryField.getParam();
                    // Drops everything up to the first dot, so a parameter "t.name" is stored
                    // under the key "name".
                    if (paramName.indexOf(".") > -1) {
                        paramName = paramName.substring(paramName.indexOf(".") + 1);
                    }
                    tempParams.put(paramName, queryField.getValue());
                }


            } else if (clause instanceof FieldLogic) {
                // 条件组
                FieldLogic childLogic = (FieldLogic) clause;
                initParams(childLogic, tempParams);
            }
        }
    }

    @Override
    public List<FieldSort> getFieldSortList() {
        return fieldSortList;
    }

    public void setFieldSortList(List<FieldSort> fieldSortList) {
        this.fieldSortList = fieldSortList;
    }

    public List<String> getFieldGroupList() {
        return fieldGroupList;
    }

    public void setFieldGroupList(List<String> fieldGroupList) {
        this.fieldGroupList = fieldGroupList;
    }

    public List<String> getFieldFetchList() {
        return fieldFetchList;
    }

    /**
     * Returns a lower-cased copy in list order, or null rather than an empty array when the list
     * is empty.
     */
    public String[] toFieldFetchArray() {
        if (BeanUtils.isNotEmpty(fieldFetchList)) {
            String[] fieldFetchArray = new String[fieldFetchList.size()];
            int idx = 0;
            for (String fieldFetch : fieldFetchList) {
                fieldFetchArray[idx++] = fieldFetch.toLowerCase();
            }
            return fieldFetchArray;
        }
        return null;
    }

    public void setFieldFetchList(List<String> fieldFetchList) {
        this.fieldFetchList = fieldFetchList;
    }

    /**
     * 通过字段名去移除过滤
     *
     * @param name
     */
    public void removeFilter(String name) {
        // Blank names are ignored without touching the tree.
        if (StringUtil.isBlank(name)) {
            return;
        }
        removeLogicFilter(name, fieldLogic);
    }

    /**
     * 递归移除逻辑组内的条件字段
     *
     * @param name
     * @param fieldLogic
     */
    private void removeLogicFilter(String name, FieldLogic fieldLogic) {
        // Deletes through the iterator so that the live clause list can shrink while it is being
        // walked; a name such as "NAME" removes every leaf on field "name" at any depth, while
        // groups stay in place even when emptied.
        List<WhereClause> clauses = fieldLogic.getWhereClauses();
        Iterator<WhereClause> it = clauses.iterator();

        while (it.hasNext()) {
            WhereClause clause = it.next();
            // Groups are tested before fields, so a clause class that is both would be searched
            // rather than removed.
            if (BeanUtils.isInherit(clause.getClass(), FieldLogic.class)) {
                // 逻辑条件组：递归
                FieldLogic childLogic = (FieldLogic) clause;
                removeLogicFilter(name, childLogic);
            } else if (BeanUtils.isInherit(clause.getClass(), QueryField.class)) {
                // 字段：如果映射相等，则删除
                QueryField field = (QueryField) clause;
                if (name.equalsIgnoreCase(field.getField())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 添加过滤条件
     *
     * @param name
     * @param queryType
     */
    public void addFilter(String name, QueryOP queryType) {
        // The leaf gets a null value and a null real value; only the parameter name comes from
        // createParam.
        fieldLogic.getWhereClauses().add(new DefaultQueryField(name, createParam(name), queryType, null, null));
    }


    public void addFilter(String name, QueryOP queryType, FieldRelation fieldRelation) {
        fieldLogic.getWhereClauses().add(new DefaultQueryField(name, createParam(name), queryType, null, null, fieldRelation));
    }

    /**
     * Here the caller supplies the parameter name, which bypasses createParam: it is neither
     * counted nor renamed when repeated.
     */
    public void addFilterWithRealValue(String name, String param, Object objVal, Object realObjVal, QueryOP queryOP) {
        fieldLogic.getWhereClauses().add(new DefaultQueryField(name, param, queryOP, objVal, realObjVal));
    }

    public void addFilterWithRealValue(String name, String param, Object objVal, Object realObjVal, QueryOP queryOP, FieldRelation fieldRelation) {
        fieldLogic.getWhereClauses().add(new DefaultQueryField(name, param, queryOP, objVal, realObjVal, fieldRelation));
    }

    /**
     * 添加过滤条件
     *
     * @param name
     * @param objVal
     * @param realObjVal
     * @param queryType
     */
    public void addFilterWithRealValue(String name, Object objVal, Object realObjVal, QueryOP queryType) {
        fieldLogic.getWhereClauses().add(new DefaultQueryField(name, createParam(name), queryType, objVal, realObjVal));
    }

    /**
     * 添加过滤条件
     *
     * @param name
     * @param objVal
     * @param realObjVal
     * @param queryType
     */
    public void addFilterWithRealValue(String name, Object objVal, Object realObjVal, QueryOP queryType, FieldRelation fieldRelation) {
        fieldLogic.getWhereClauses().add(new DefaultQueryField(name, createParam(name), queryType, objVal, realObjVal, fieldRelation));
    }

    /**
     * 增加新的查询条件组过滤条件
     *
     * @param fieldLogic 查询条件组
     */
    public void addGroup(FieldLogic fieldLogic) {
        // The group's leaf values are included by getParams through the recursion in initParams.
        this.fieldLogic.getWhereClauses().add(fieldLogic);
    }

    /**
     * 添加不解析的参数
     *
     * @param key          名称
     * @param defaultValue 默认值
     */
    public void addParamsFilter(String key, Object defaultValue) {
        // In getParams this value overrides any tree value stored under the same key.
        params.put(key, defaultValue);
    }

    /**
     * 添加多个不解析的参数
     *
     * @param params 查询参数集合
     */
    public void addParamsFilter(Map<String, Object> params) {
        this.params.putAll(params);
    }

    public String toJsonString() {
        return JacksonUtil.toJsonString(this);
    }

    @Override
    public String toString() {
        StringBuilder toStr = new StringBuilder("QueryFilter{");
        toStr.append("fieldLogic=").append(fieldLogic.toString());
        // The sort list is wrapped in a one-element list, so it prints inside an extra pair of
        // brackets.
        toStr.append(", fieldSortList=").append(Arrays.asList(new List[]{fieldSortList}));
        toStr.append(", params=").append(params);
        toStr.append(", page=").append(page);
        toStr.append('}');
        return toStr.toString();
    }
}
