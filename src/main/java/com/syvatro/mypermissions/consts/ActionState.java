/*
 * Three-step load status: nothing requested, a load running, or finished.
 */
package com.syvatro.mypermissions.consts;

public enum ActionState
{
	Passive,
	Loading,
	Loaded
}
