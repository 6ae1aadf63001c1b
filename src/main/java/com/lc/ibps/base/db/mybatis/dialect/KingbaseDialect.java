/*
 * Builds Kingbase paging and date-format SQL for the Dialect base class. getLimitString fills
 * {{pageSqlStart}} and {{pageSqlEnd}} markers when the SQL contains the end marker, and otherwise
 * appends the limit clause from getLimitStringOnly. The date methods wrap a field or a quoted
 * value in NLS_DATE_FORMAT, doubling single quotes in the literal text.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.HashMap;
import java.util.Map;

/**
 * 金仓数据库 分页
 */
public class KingbaseDialect extends Dialect {

    @Override
    public boolean supportsLimit() {
        return true;
    }

    @Override
    public boolean supportsLimitOffset() {
        return true;
    }


    @Override
    public String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
        // Nothing needs to go before the query for this database, so the start marker is filled
        // with empty text.
        String pageSqlStart = "";
        String pageSqlEnd = getLimitStringOnly(offset, offsetPlaceholder, limit, limitPlaceholder);
        // Only the end marker is searched for; when it is found both markers are replaced, and
        // otherwise the clause goes at the very end.
        Map<String, String> allMap = StringFormater.transferKeyAndToReplace(sql, "\\{\\{(pageSqlEnd)\\}\\}");
        if (BeanUtils.isNotEmpty(allMap)) {
            Map<String, String> valueMap = new HashMap<>();
            valueMap.put("pageSqlStart", pageSqlStart);
            valueMap.put("pageSqlEnd", pageSqlEnd);
            sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlStart)\\}\\}");
            sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlEnd)\\}\\}");
            return sql;
        }
        else {
            return new StringBuffer(sql).append(pageSqlEnd).toString();
        }
    }

    @Override
    public String getLimitStringOnly(int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
        // The offset only decides whether an offset part is written, since the clause carries
        // placeholders and not numbers: offset 20 gives " limit " + limitPlaceholder + " offset "
        // + offsetPlaceholder, offset 0 just the limit part.
        return (offset > 0) ? StringUtil.build(" limit ", limitPlaceholder, " offset ", offsetPlaceholder) : StringUtil.build(" limit ", limitPlaceholder);
    }


    @Override
    public String getDateFieldFormatString(String field,String format) {
        if(StringUtil.isBlank(format)){
            return field;
        }
        // The field text is inserted as given; only the format is escaped.
        return StringUtil.build("NLS_DATE_FORMAT(", field, ",'", quoteLiteral(format), "')");
    }

    @Override
    public String getDateValueFormatString(String value,String format) {
        if(StringUtil.isBlank(format)){
            return value;
        }
        return StringUtil.build("NLS_DATE_FORMAT('", quoteLiteral(value), "','", quoteLiteral(format), "')");
    }

    /**
     * Doubles each single quote, so "it's" becomes "it''s" and stays inside one SQL literal; null
     * is returned as null.
     */
    private static String quoteLiteral(String text) {
        return text == null ? null : text.replace("'", "''");
    }
}
