// Taps OK, fills the name field and records the screen as locators.
click(button("OK"));
setValue(textField("Name"), "Bob");
var elements = getElements();
setValue(byId("Notes"), "Found " + elements.length() + " elements");
