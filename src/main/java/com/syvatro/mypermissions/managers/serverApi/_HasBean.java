/*
 * Subclasses expose their own bean type through getBean; result is a public field set from
 * outside.
 */
package com.syvatro.mypermissions.managers.serverApi;

/**
 * A server reply: its "result" ("ok" on success) and the bean read from its payload.
 */
public abstract class _HasBean<Bean extends _BaseBean> {
	public String result;

	public abstract Bean getBean();
}
