/*
 * Enumerates the fragment transaction operations that can be requested.
 */
package com.syvatro.core.consts;

public enum FragmentTransactionType {

	ADD,
	REMOVE,
	ATTACH,
	DETACH,
	SHOW,
	HIDE,
	REPLACE
}
