/*
 * A plain holder of public fields with no methods or defaults.
 */
package com.peldaria.ds.client.smarttags;

public class SmartTagValidationResult {
	public SubActionType type;
	public String error;
	public String validationName;
	public String smartTagName;
	public String jsCode;
}
