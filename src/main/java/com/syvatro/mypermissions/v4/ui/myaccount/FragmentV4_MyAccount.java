/*
 * Shows the account screen: the subscription activation date, the plan name if there is one, and a
 * customer support button. All of the data and the support action come from PartnerManager.
 */
package com.syvatro.mypermissions.v4.ui.myaccount;

import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.v4.base.FragmentV4_SubscribeRequestBase;

public class FragmentV4_MyAccount extends FragmentV4_SubscribeRequestBase
{


	public static FragmentV4_MyAccount newInstance()
	{
		return new FragmentV4_MyAccount();
	}

	public FragmentV4_MyAccount()
	{
		super(R.layout.v4_fragment__my_account, AppTheme.Permissions, MenuType.Back, R.string.V4_MenuItem_MyAccount, "/v4/PM/MyAccount");
	}

	@Override
	protected void onViewCreated(View view)
	{
		super.onViewCreated(view);
		// The date string goes into the view exactly as PartnerManager returns it, with no
		// formatting.
		String date = getManager(PartnerManager.class).getActivationDate();
		((TextView) view.findViewById(R.id.purchase_date_text)).setText(date);


		String subscribePlan = getManager(PartnerManager.class).getPlanString();
		TextView planTextView = ((TextView) view.findViewById(R.id.subscriptionPlan));
		// When there is no plan, both the plan row and its divider are hidden rather than showing
		// an empty label.
		if (subscribePlan != null)
		{

			planTextView.setText(subscribePlan);
		}
		else
		{
			view.findViewById(R.id.plan_div).setVisibility(View.GONE);
			view.findViewById(R.id.plan).setVisibility(View.GONE);
		}

		// The tap is handed to PartnerManager, which decides how support is contacted.
		view.findViewById(R.id.customer_support).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getManager(PartnerManager.class).performContactSupport();
			}
		});

	}
}
