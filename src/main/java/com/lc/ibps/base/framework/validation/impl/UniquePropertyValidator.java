/*
 * Declares a unique-property validator whose only member is a constructor taking a concurrent
 * collection manager.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

/**
 * 唯一属性校验器。
 */
public class UniquePropertyValidator {

	public UniquePropertyValidator(IConcurrentCollectionManager concurrentCollectionManager) {
	}
}
