/*
 * Check kinds; CSVExtractor sets every one except image from a target prefix.
 */
package com.peldaria.ds.client.smarttags;

public enum ValidationType {

	js,
	element,
	image,
	text,
	elementText,
	enabled;
}
