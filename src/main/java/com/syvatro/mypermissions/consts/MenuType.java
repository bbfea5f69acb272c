package com.syvatro.mypermissions.consts;

/**
 * Controls what the top left of the menu bar shows.
 */
public enum MenuType
{
	Hamburger,
	NoHamburger,	// No Hamburger , text instead
	None,			// No Hamburger , No text
	Back			// No Hamburger, Back instead
	
}
