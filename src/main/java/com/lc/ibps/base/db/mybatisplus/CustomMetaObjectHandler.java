/*
 * Plugs into mybatis-plus auto-fill to set audit timestamps on entities before insert and before
 * update.
 */
package com.lc.ibps.base.db.mybatisplus;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;

/**
 * 自动填充：插入时填 createTime 和 updateTime，更新时填 updateTime（只填实体声明了填充的字段）。
 */
public class CustomMetaObjectHandler implements MetaObjectHandler {

	@Override
	public void insertFill(MetaObject metaObject) {
		// One Date is shared, so createTime and updateTime are identical on insert. Strict fill
		// leaves fields that already hold a value.
		Date now = new Date();
		this.strictInsertFill(metaObject, "createTime", Date.class, now);
		this.strictInsertFill(metaObject, "updateTime", Date.class, now);
	}

	@Override
	public void updateFill(MetaObject metaObject) {
		this.strictUpdateFill(metaObject, "updateTime", Date.class, new Date());
	}
}
