/*
 * Exception with a flag for whether the error is reported as a failure; the flag is a Boolean and
 * may be null.
 */
package com.peldaria.ds.client.validations;

public class ValidationException extends Exception {
	public Boolean shouldBeReportedAsFailure;
	public ValidationException(String message, Boolean shouldBeReportedAsFailure) {
		super(message);
		this.shouldBeReportedAsFailure = shouldBeReportedAsFailure;
	}
}
