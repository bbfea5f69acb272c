/*
 * A dialog fragment that also satisfies ScanningDialogType, so the scanning dialog can be passed
 * where a scan target is expected. Its content comes from the renderer class handed to the
 * superclass. The cancel, scan and scanAccount bodies are empty, and getFragment returns the
 * fragment itself.
 */
package com.syvatro.mypermissions.v4.ui.multiUninstall;

import android.os.Bundle;

import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseDialogRenderer;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_ScanAnim;
import com.syvatro.mypermissions.v4.ui.scanDevice.ScanningDialogType;

public class ScanDialogTypeBaseDialogFragment extends BaseDialogFragment implements ScanningDialogType
{
	public ScanDialogTypeBaseDialogFragment(Class<? extends BaseDialogRenderer> rendererClass, Bundle bundle)
	{
		super(rendererClass, bundle);
	}

	public ScanDialogTypeBaseDialogFragment()
	{
	}

	public ScanDialogTypeBaseDialogFragment(Class<? extends BaseDialogRenderer> rendererClass)
	{
		super(rendererClass);
	}

	/**
	 * Calling cancel, scan or scanAccount on this fragment has no effect.
	 */
	@Override
	public void cancel()
	{

	}

	@Override
	public void scan(FragmentV4_ScanAnim.OnAppsScannedListener listener)
	{

	}

	@Override
	public void scanAccount(DB_Account account)
	{

	}

	@Override
	public BaseFragment getFragment()
	{
		return this;
	}
}
