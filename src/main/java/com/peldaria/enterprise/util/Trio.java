package com.peldaria.enterprise.util;

/**
 * Three values held together in public fields.
 */
public class Trio<A, B, C> {
	public A first;
	public B second;
	public C third;

	public Trio(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
