package com.syvatro.core.consts;

import java.util.HashMap;

/**
 * A map keyed by class, holding one value per type.
 *
 * @param <Type> The common super type of the keys and values
 */
public class GenericMap<Type> extends HashMap<Class<? extends Type>, Type>
{
	/**
	 * Fixed serial id; keep it unchanged so serialized maps stay compatible.
	 */
	private static final long	serialVersionUID	= -5969350882082122766L;
}
