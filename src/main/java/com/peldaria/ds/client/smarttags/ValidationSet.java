/*
 * Groups sub-actions into two lists, one for before an action and one for after.
 */
package com.peldaria.ds.client.smarttags;

import java.util.ArrayList;

public class ValidationSet {
	public ArrayList<SmartTagSubAction> preAction = new ArrayList<SmartTagSubAction>();
	public ArrayList<SmartTagSubAction> postAction = new ArrayList<SmartTagSubAction>();	
}
