package com.lc.ibps.base.db.mybatisplus;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;

/**
 * mybatis-plus拦截器链。
 */
public class MybatisPlusInnerInterceptor extends MybatisPlusInterceptor {
}
