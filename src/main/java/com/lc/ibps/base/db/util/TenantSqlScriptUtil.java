/*
 * Rewrites SQL text so that table, view and index names after known keywords carry a schema
 * prefix. Each static method returns the input untouched for a blank schema; otherwise it runs a
 * fixed chain of case-insensitive regex replacements, each working on the previous step's output.
 * The methods differ only in which keywords they cover, and share no state.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 脚本sql转换成租户脚本sql的工具类
 *
 */
public class TenantSqlScriptUtil {

    /**
     * <pre>
     * 	转换DML（insert/update/delete）sql语句，在表前拼接schemaName前缀，
     *  如：schemName.tableName
     *  支持的类型：
     *  FROM 、INSERT INTO、UPDATE、INNER JOIN、LEFT JOIN、RIGHT JOIN、FULL OUTER JOIN
     * </pre>
     *
     * @param beforeSql 原始sql
     * @param schemaName schema名称，为空时原样返回
     * @return 拼接schemaName后的sql
     */
    public static String formatSchemaForDML(String beforeSql, String schemaName) {
        // A blank schema skips all rewriting; with a non-blank schema, a null beforeSql fails at
        // the first replaceAll.
        if (StringUtil.isBlank(schemaName)) {
            return beforeSql;
        }
        // Template "%s <schema>.$1": String.format puts the keyword first, and $1 restores the one
        // captured character so the rest of the name stays as written. A '$' or '\' in the schema
        // would be read by replaceAll as a group reference or escape.
        final String afterReplaceText = StringUtil.build("%s ", schemaName, ".$1");
        // Each pattern captures only the name's first character, which must be a word character or
        // CJK ideograph, so names starting with a quote, backquote or '{' are skipped. With s1,
        // "select * from  t_user left join t_org" becomes "select * FROM s1.t_user LEFT JOIN
        // s1.t_org", keywords upper-cased with one space. The final step drops a schema prefix
        // directly before '('.
        String afterSql = beforeSql.replaceAll("(?i)FROM\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "FROM")).replaceAll("(?i)INSERT\\s+INTO\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "INSERT INTO"))
                .replaceAll("(?i)UPDATE\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "UPDATE")).replaceAll("(?i)INNER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "INNER JOIN"))
                .replaceAll("(?i)LEFT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "LEFT JOIN")).replaceAll("(?i)RIGHT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "RIGHT JOIN"))
                .replaceAll("(?i)FULL\\s+OUTER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "FULL OUTER JOIN")).replaceAll(String.format("%s.\\(", schemaName), "(");
        return afterSql;
    }

    /**
     * <pre>
     * 	转换DDL（建表、视图等）sql语句，在表前拼接schemaName前缀，
     *  如：schemName.tableName
     *  支持的类型：FROM 、INSERT INTO、CREATE TABLE、ALTER TABLE、DROP TABLE、CREATE VIEW、VIEW、
     *  INNER JOIN、LEFT JOIN、RIGHT JOIN、FULL OUTER JOIN、CREATE INDEX、CREATE UNIQUE INDEX
     * </pre>
     *
     * @param beforeSql 原始sql
     * @param schemaName schema名称，为空时原样返回
     * @return 拼接schemaName后的sql
     */
    public static String formatSchemaForDDL(String beforeSql, String schemaName) {
        // Same blank-schema short-circuit; UPDATE is not rewritten here.
        if (StringUtil.isBlank(schemaName)) {
            return beforeSql;
        }
        final String afterReplaceText = StringUtil.build("%s ", schemaName, ".$1");
        // $1 is everything between INDEX and the last " on " of the line (.+ is greedy and stops
        // at line breaks), $2 the table name's first character. With s1, "create index idx_a on
        // t_a(col)" gives "CREATE INDEX idx_a ON s1.t_a(col)"; the first %s takes "" or "UNIQUE ".
        final String replaceIndexFormatText = "CREATE %sINDEX $1 ON %s.$2";

        // The {{schemaName}} placeholder is substituted after the keyword rules run, so a name
        // that already carries it gets no second schema.
        String afterSql = beforeSql
                .replaceAll("(?i)FROM\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "FROM")).replaceAll("(?i)INSERT\\s+INTO\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "INSERT INTO"))
                .replaceAll("(?i)CREATE\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "CREATE TABLE"))
                .replaceAll("(?i)ALTER\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "ALTER TABLE"))
                .replaceAll("(?i)DROP\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "DROP TABLE"))
                // 索引语句：保留索引名($1)，在ON后的表名前拼接schemaName
                .replaceAll("(?i)CREATE\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w])", String.format(replaceIndexFormatText, "", schemaName))
                .replaceAll("(?i)CREATE\\s+UNIQUE\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w])", String.format(replaceIndexFormatText, "UNIQUE ", schemaName))
                .replaceAll("(?i)VIEW\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "VIEW")).replaceAll("(?i)INNER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "INNER JOIN"))
                .replaceAll("(?i)LEFT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "LEFT JOIN")).replaceAll("(?i)RIGHT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "RIGHT JOIN"))
                .replaceAll("(?i)FULL\\s+OUTER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "FULL OUTER JOIN"))
                // 替换schemaName中包含的变量：{{schemaName}}
                .replaceAll("\\{\\{schemaName\\}\\}", schemaName);
        // Every {{schemaName}} token is now the schema, whether or not a keyword rule touched that
        // spot.
        return afterSql;
    }

    /**
     * <pre>
     * 	转换sql语句，在表前拼接schemaName前缀，
     *  如：schemName.tableName
     *  支持的类型：FROM 、INSERT INTO、UPDATE、INNER JOIN、LEFT JOIN、RIGHT JOIN、FULL OUTER JOIN、CREATE INDEX、
     *  	CREATE UNIQUE INDEX、DROP INDEX、VIEW、TABLE、COMMENT ON TABLE、COMMENT ON COLUMN
     * </pre>
     *
     * @param beforeSql 原始sql
     * @param schemaName schema名称，为空时原样返回
     * @return 拼接schemaName后的sql
     */
    public static String formatSchema(String beforeSql, String schemaName) {
        // Blank schema again returns the input as is.
        if (StringUtil.isBlank(schemaName)) {
            return beforeSql;
        }
        final String afterReplaceText = StringUtil.build("%s ", schemaName, ".$1");
        final String replaceIndexFormatText = "CREATE %sINDEX $1 ON %s.$2";
        // Keeps the index name and prefixes only the table after ON.
        final String replaceDropIndexFormatText = "DROP %sINDEX $1 ON %s.$2";
        final String replaceTableCommentFormatText = "COMMENT ON TABLE %s.$1";
        // The prefix goes before the table part, so "comment on column t_a.col" becomes "COMMENT
        // ON COLUMN s1.t_a.col".
        final String replaceColumnCommentFormatText = "COMMENT ON COLUMN %s.$1";

        // DROP INDEX ... ON runs before the bare DROP INDEX rule, whose lookahead then sees the
        // inserted " ON " and skips that line, so only one prefix is added; "drop index idx_a"
        // becomes "DROP INDEX s1.idx_a". CREATE INDEX misses "CREATE UNIQUE INDEX" because INDEX
        // must follow CREATE directly, hence the separate rule.
        String afterSql = beforeSql
                .replaceAll("(?i)FROM\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "FROM")).replaceAll("(?i)INSERT\\s+INTO\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "INSERT INTO"))
                .replaceAll("(?i)UPDATE\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "UPDATE"))
                .replaceAll("(?i)CREATE\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "CREATE TABLE")).replaceAll("(?i)ALTER\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "ALTER TABLE"))
                .replaceAll("(?i)DROP\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "DROP TABLE"))
                // 索引语句：保留索引名($1)，在ON后的表名前拼接schemaName
                .replaceAll("(?i)CREATE\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w])", String.format(replaceIndexFormatText, "", schemaName))
                .replaceAll("(?i)DROP\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w])", String.format(replaceDropIndexFormatText, "", schemaName))
                // 不带ON的DROP INDEX（PostgreSQL、Oracle、人大金仓、达梦）：在索引名前拼接schemaName
                .replaceAll("(?i)DROP\\s+INDEX\\s+(?!.*\\son\\s)([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "DROP INDEX"))
                .replaceAll("(?i)COMMENT\\s+ON\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w])", String.format(replaceTableCommentFormatText, schemaName))
                .replaceAll("(?i)COMMENT\\s+ON\\s+COLUMN\\s+([\\u4e00-\\u9fa5\\w])", String.format(replaceColumnCommentFormatText, schemaName))
                // CREATE UNIQUE INDEX
                .replaceAll("(?i)CREATE\\s+UNIQUE\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w])", String.format(replaceIndexFormatText, "UNIQUE ", schemaName))
                // VIEW
                .replaceAll("(?i)VIEW\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "VIEW")).replaceAll("(?i)INNER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "INNER JOIN"))
                .replaceAll("(?i)LEFT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "LEFT JOIN")).replaceAll("(?i)RIGHT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "RIGHT JOIN"))
                .replaceAll("(?i)FULL\\s+OUTER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w])", String.format(afterReplaceText, "FULL OUTER JOIN"))
                // 替换schemaName中包含的变量：{{schemaName}}
                .replaceAll("\\{\\{schemaName\\}\\}", schemaName);
        // Unlike the DML method, no schema prefix before '(' is removed.
        return afterSql;
    }
}
