package com.lc.ibps.base.db.mybatisplus;

import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

/**
 * mybatis-plus分页拦截器，数据库类型按连接自动识别。
 */
public class MybatisPlusPaginationInnerInterceptor extends PaginationInnerInterceptor {
}
