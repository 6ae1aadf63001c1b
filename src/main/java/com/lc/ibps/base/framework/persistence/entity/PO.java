/*
 * Marks a persistent entity whose identifier has the serializable type PK.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * 持久化对象。
 */
public interface PO<PK extends Serializable> {
	PK getId();
}
