/*
 * Holds two values of any types.
 */
package com.lc.ibps.base.core.util.optional;

/**
 * 不可变的二元组。
 */
public final class Pair<F, S> {
	private final F first;
	private final S second;

	private Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * The only way to build a Pair. Either value may be null.
	 */
	public static <F, S> Pair<F, S> of(F first, S second) {
		return new Pair<F, S>(first, second);
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
