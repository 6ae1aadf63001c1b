/*
 * An immutable sort key. CommonDao writes each key as the field plus the direction name, for
 * example "name DESC", and joins the keys with commas.
 */
package com.lc.ibps.api.base.query;

/**
 * 排序字段及方向。
 */
public class FieldSort {
	/**
	 * 排序方向
	 */
	public enum Direction {
		ASC, DESC
	}

	private final String field;
	private final Direction direction;

	public FieldSort(String field, Direction direction) {
		this.field = field;
		this.direction = direction;
	}

	public String getField() {
		return field;
	}

	public Direction getDirection() {
		return direction;
	}
}
