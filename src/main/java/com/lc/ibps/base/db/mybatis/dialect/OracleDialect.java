/*
 * Builds Oracle-style SQL for paging and date conversion. getLimitString picks the opening of a
 * ROWNUM wrapper and takes the closing from getLimitStringOnly. Both branch on offset > 0, so the
 * two halves always match. The date methods return the input unchanged for a blank format;
 * otherwise they double single quotes inside TO_CHAR or TO_DATE.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.HashMap;
import java.util.Map;

/**
 * Oracle方言（达梦同用）：用ROWNUM包裹分页，日期用 TO_CHAR / TO_DATE。
 * <pre>
 * 偏移为0：select * from ( SQL ) where rownum &lt;= 条数
 * 否则：  select * from ( select row_.*, rownum rownum_ from ( SQL ) row_ where rownum &lt;= 偏移 + 条数 ) where rownum_ &gt; 偏移
 * SQL中有 {{pageSqlEnd}} 标记时，包裹的前后两部分分别放在 {{pageSqlStart}} 和 {{pageSqlEnd}} 处。
 * 用 ? 占位时依次绑定：偏移、条数、偏移。
 * </pre>
 */
public class OracleDialect extends Dialect {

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
		// A zero or negative offset takes the single-level form, because no rows need skipping.
		String pageSqlStart = offset > 0 ? "select * from ( select row_.*, rownum rownum_ from ( " : "select * from ( ";
		String pageSqlEnd = getLimitStringOnly(offset, offsetPlaceholder, limit, limitPlaceholder);
		Map<String, String> allMap = StringFormater.transferKeyAndToReplace(sql, "\\{\\{(pageSqlEnd)\\}\\}");
		// With no {{pageSqlEnd}} match, the whole statement is wrapped. With a match, only the
		// marked part sits between the two markers.
		if (BeanUtils.isEmpty(allMap)) {
			return StringUtil.build(pageSqlStart, sql, pageSqlEnd);
		}
		Map<String, String> valueMap = new HashMap<>();
		valueMap.put("pageSqlStart", pageSqlStart);
		valueMap.put("pageSqlEnd", pageSqlEnd);
		// Both markers are filled from the same valueMap, so the opening and the closing come from
		// one offset decision.
		sql = StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlStart)\\}\\}");
		return StringFormater.replaceByMap(sql, valueMap, "\\{\\{(pageSqlEnd)\\}\\}");
	}

	/**
	 * 包裹的后半部分（前半部分见 getLimitString）
	 */
	@Override
	public String getLimitStringOnly(int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
		if (offset > 0) {
			// For example, offset 20 and limit 10 written as literal placeholders keep rownum <=
			// 30 inside and then rownum_ > 20 outside, giving rows 21 to 30.
			return StringUtil.build(" ) row_ where rownum <= ", offsetPlaceholder, " + ", limitPlaceholder, " ) where rownum_ > ", offsetPlaceholder);
		}
		return StringUtil.build(" ) where rownum <= ", limitPlaceholder);
	}

	@Override
	public String getDateFieldFormatString(String field, String format) {
		if (StringUtil.isBlank(format)) {
			return field;
		}
		return StringUtil.build("TO_CHAR(", field, ",'", format.replace("'", "''"), "')");
	}

	@Override
	public String getDateValueFormatString(String value, String format) {
		if (StringUtil.isBlank(format)) {
			return value;
		}
		return StringUtil.build("TO_DATE('", value.replace("'", "''"), "','", format.replace("'", "''"), "')");
	}
}
