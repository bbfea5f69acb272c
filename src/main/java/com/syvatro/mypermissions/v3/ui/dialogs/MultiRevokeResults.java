/*
 * Mutable holder for the outcome of a batch revoke: a text, counts of revoked and failed items,
 * and a canceled flag.
 */
package com.syvatro.mypermissions.v3.ui.dialogs;

public final class MultiRevokeResults
{
	public String text;
	public int revokeCount;
	public int failedCount;
	public boolean canceled;

	public MultiRevokeResults(String text, int revokeCount, int failedCount, boolean canceled)
	{
		super();
		this.text = text;
		this.revokeCount = revokeCount;
		this.failedCount = failedCount;
		this.canceled = canceled;
	}
}
