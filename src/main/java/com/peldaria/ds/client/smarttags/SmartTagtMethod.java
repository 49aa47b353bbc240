/*
 * Named operations a smart tag can refer to, from value access to clicks and mouse events.
 */
package com.peldaria.ds.client.smarttags;

public enum SmartTagtMethod {
	getValue,
	setValue,
	getSelectValues,
	setSelected,
	setMultipleSelect,
	click,
	length,
	getChildren,
	submit,
	setChecked,
	isChecked,
	getName,
	mouseOver,
	expand,
	collapse,
	drag,
 	drop,
 	search,
 	mouseUp, 
 	mouseDown;
}
