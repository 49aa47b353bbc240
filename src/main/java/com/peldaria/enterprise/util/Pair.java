package com.peldaria.enterprise.util;

/**
 * Two values held together in public fields.
 */
public class Pair<A, B> {
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
