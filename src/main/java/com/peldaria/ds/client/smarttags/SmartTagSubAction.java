/*
 * A plain data holder with public fields and no behaviour.
 */
package com.peldaria.ds.client.smarttags;

public class SmartTagSubAction {
	public SubActionType type;
	public String name;
	public String smartTagName;
	public String jsCode;
}
