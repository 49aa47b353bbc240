/*
 * Two evaluation points, matching the two lists in ValidationSet.
 */
package com.peldaria.ds.client.smarttags;

public enum WhenShouldEval {
	preAction, postAction
}
