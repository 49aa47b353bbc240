/*
 * Tag categories; SmartTagEngine emits no locators for Noise tags.
 */
package com.peldaria.ds.client.smarttags;

public enum SmartTagType {
	Prop,
	Navigation,
	Action,
	Text,
	Select,
	Tab,
	List,
	Check,
	Radio,
	Form,
	Hover,
	Menu,
	Search,
	Noise,
	Drag,
	Drop,
	AutoclosableElement,
	CustomJS;
}
