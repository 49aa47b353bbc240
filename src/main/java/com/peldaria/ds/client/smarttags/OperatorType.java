/*
 * Four bare constants with no fields or methods; valueOf matches only their exact case-sensitive
 * names.
 */
package com.peldaria.ds.client.smarttags;

public enum OperatorType {
	equals,
	notEquals,
	contains,
	notContains;
}
