/*
 * Extends the mybatis-plus factory bean so that mapper locations always include an extra set of
 * common mapper files. Each setter stores its own array and passes the combined array to the
 * parent, so the result is the same whichever setter runs last.
 */
package com.lc.ibps.base.db.mybatis.spring;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.core.io.Resource;

/**
 * SqlSessionFactory工厂，另可加入公共语句的映射文件。
 */
public class MybatisSqlSessionFactoryBean extends com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean {
	private Resource[] mapperLocations = new Resource[0];
	private Resource[] mappingAllLocation = new Resource[0];

	@Override
	public void setMapperLocations(Resource... mapperLocations) {
		this.mapperLocations = mapperLocations;
		super.setMapperLocations(ArrayUtils.addAll(mapperLocations, mappingAllLocation));
	}

	/**
	 * 把公共语句的映射文件加入映射文件位置
	 */
	public void setMappingAllLocation(Resource[] mappingAllLocation) {
		this.mappingAllLocation = mappingAllLocation;
		// For example, 3 mapper files plus 1 common file give the parent 4 resources, with the
		// mapper files first.
		super.setMapperLocations(ArrayUtils.addAll(mapperLocations, mappingAllLocation));
	}
}
