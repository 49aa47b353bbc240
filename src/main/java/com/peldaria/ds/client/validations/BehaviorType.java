/*
 * Three named behaviours for a validation outcome.
 */
package com.peldaria.ds.client.validations;

public enum BehaviorType {
	Fail,
	FailAtEnd,
	Warning
}
