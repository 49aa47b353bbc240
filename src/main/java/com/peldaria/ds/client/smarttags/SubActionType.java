/*
 * The two kinds of sub-action: extractor or validator.
 */
package com.peldaria.ds.client.smarttags;

public enum SubActionType {
	Extractor,
	Validator;
}
