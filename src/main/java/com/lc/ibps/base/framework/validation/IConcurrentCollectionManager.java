package com.lc.ibps.base.framework.validation;

/**
 * 并发集合管理器，由宿主应用提供。
 */
public interface IConcurrentCollectionManager {
}
