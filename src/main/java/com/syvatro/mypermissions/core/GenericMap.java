package com.syvatro.mypermissions.core;

import java.util.HashMap;

/**
 * The class is a map that it's key is class and the values are instances of the key class / assaignable classes.
 * @param <Type>
 */
public class GenericMap<Type> extends HashMap<Class<? extends Type>, Type>{
 private static final long serialVersionUID = -5969350882082122766L;
	
}
