/*
 * Builds the navigation drawer's list of menu entries and shows it in a vertical RecyclerView.
 * Four renderer types are used: node, section, group and separator. The entries are filled into a
 * shared list in onCreate and again on every reload. Subclasses can append entries through a hook
 * that runs last. A click is resolved to its node id and dispatched to a fragment replacement, a
 * dialog, a share sheet or a purchase event, after which the drawer is usually closed through a
 * DrawerAPI event. Data loads, partner status changes and explicit reload requests all rebuild the
 * list and a new adapter. An accounts grid is hosted as a child fragment.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.FeedbackManager;
import com.syvatro.core.menu.BaseMenuNode;
import com.syvatro.core.menu.MenuGroup;
import com.syvatro.core.menu.MenuNode;
import com.syvatro.core.menu.MenuSection;
import com.syvatro.core.menu.MenuSeparator;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.interfaces.PartnerStatusListener;
import com.syvatro.mypermissions.managers.purchaseManager.PurchaseProvider;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_LanguageSelection;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_Rate;
import com.syvatro.mypermissions.v4.ui.FragmentV4_FamilyHubBait;
import com.syvatro.mypermissions.v4.ui.accountGrid.FragmentV4_AccountsGrid;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;
import com.syvatro.mypermissions.v4.ui.myaccount.FragmentV4_MyAccount;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;
import com.syvatro.mypermissions.v4.ui.servicesFilter.FragmentV4_ServiceFilter;
import com.syvatro.mypermissions.v4.ui.webView.FragmentV4_WebView;
import com.syvatro.mypermissions.v4.ui.webView.WebPages;

import java.util.ArrayList;
import java.util.List;

public class FragmentV4_BaseSideMenu extends BaseFragment implements GenericRecylerAdapter.OnRecyclerItemClickListener, ConstantsV4_MenuItems, FragmentV4_ServiceFilter.OnFilterChangesListener, DataLoader.OnDataLoadedListener, OnReloadMenuListener, PartnerStatusListener
{
	private GenericRecylerAdapter<BaseMenuNode> menuItemsAdapter;
	/**
	 * A shared list that populateMenuItems clears and refills; buildMenu wraps it in a new data
	 * model each time.
	 */
	private ArrayList<BaseMenuNode> menuItems = new ArrayList<BaseMenuNode>();

	private FragmentV4_AccountsGrid accountsGrid;
	
	public FragmentV4_BaseSideMenu()
	{
		super(R.layout.v4_fragment__side_menu, null);
	}


	/**
	 * A hook for subclasses; it runs after the built-in entries are added, so anything added here
	 * appears below About.
	 */
	protected void addToPopulateMenuItems(List<BaseMenuNode> baseMenuNodes)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The list is filled before the view exists, so buildMenu has entries to show.
		populateMenuItems();
	}
	private void populateMenuItems()
	{

		menuItems.clear();

		menuItems.add(new MenuNode(MENU_ITEM_NODE_PROTECT, R.drawable.v4_ic_menu__shield_user, R.color.V4_Gray, getString(R.string.V4_MenuItem_Protect)));
		menuItems.add(new MenuSeparator(R.color.V4_GrayLight)); 
		menuItems.add(new MenuNode(MENU_ITEM_NODE_CLEAN, R.drawable.v4_ic_menu__applist, R.color.V4_Gray, getString(R.string.V4_MenuItem_PrivacyStatus)));
		menuItems.add(new MenuSeparator(R.color.V4_GrayLight));
		// Upgrade is shown only when there is no current partner and the app type is not
		// HikariJapan; in every other case My Account is shown in its place.
		if (!getManager(PartnerManager.class).isCurrentPartner() && ApplicationType.getType() != ApplicationType.HikariJapan)
		{
			menuItems.add(new MenuNode(MENU_ITEM_UPGRADE, R.drawable.ic_menu_upgrade, R.color.V4_Gray, getString(R.string.V4_MenuItem_Upgrade)));
		}
		else
		{
			menuItems.add(new MenuNode(MENU_ITEM_NODE_MY_ACCOUNT, R.drawable.ic_menu_myaccount, R.color.V4_Gray, getString(R.string.V4_MenuItem_MyAccount)));
		}
		
		
		
		
		menuItems.add(new MenuSeparator(R.color.V4_GrayLight));
		menuItems.add(new MenuNode(MENU_ITEM_NODE_HELP, R.drawable.v4_ic_menu__faq, R.color.V4_Gray, getString(R.string.V4_MenuItem_Help), android.R.color.transparent));
		
		
		menuItems.add(new MenuSeparator(R.color.V4_GrayLight));
		menuItems.add(new MenuNode(MENU_ITEM_NODE_SETTINGS, R.drawable.v4_ic_menu__settings, R.color.V4_Gray, getString(R.string.V4_MenuSection_Settings), android.R.color.transparent));
		menuItems.add(new MenuSeparator(R.color.V4_GrayLight));

		menuItems.add(new MenuNode(MENU_ITEM_NODE_ABOUT, R.drawable.v4_ic_menu__about, R.color.V4_Gray, getString(R.string.V4_MenuItem_About), android.R.color.transparent));
	
		
		
		
		addToPopulateMenuItems(menuItems);
	}
	

	
	@Override
	protected void onViewCreated(View viewRoot)
	{
		super.onViewCreated(viewRoot);
		buildMenu(viewRoot);
		
		// swallow clicks so they don't reach views behind the menu
		viewRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		
		// onActivityCreated attaches this instance to the placeholder, so it must be created here
		// first.
		accountsGrid = new FragmentV4_AccountsGrid();
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getChildFragmentController().replaceFragment(accountsGrid, R.id.fragment_placeholder__account_list, false, null);
	}
	

	private void buildMenu(View viewRoot)
	{
		// The renderer classes are listed in the same order as the numbers returned by
		// getItemType: 0 for a node, 1 for a section, 2 for a group and 3 for a separator.
		menuItemsAdapter = new GenericRecylerAdapter<BaseMenuNode>(this, RendererV4_MenuNode.class, RendererV4_MenuSection.class, RendererV4_MenuGroup.class, RendererV4_MenuSeparator.class)
		{

			@Override
			protected int getItemType(BaseMenuNode item)
			{
				// The check uses exact class equality, so a subclass of these node types does not
				// match and ends up in the error branch with -1.
				if (item.getClass() == MenuNode.class)
					return 0;
				else if (item.getClass() == MenuSection.class)
					return 1;
				else if (item.getClass() == MenuGroup.class)
					return 2;
				else if (item.getClass() == MenuSeparator.class)
					return 3;
				else
				{
					logError("No Renderer for menu node type: " + item.getClass().getSimpleName());
					return -1;
				}
			}
		};
		menuItemsAdapter.setDataModel(new ArrayDataModel<BaseMenuNode>(BaseMenuNode.class, menuItems));
		menuItemsAdapter.setItemClickedListener(this);
		final RecyclerView recycler = (RecyclerView) viewRoot.findViewById(R.id.Recycler_MenuList);

		recycler.setHasFixedSize(true);
		recycler.setAdapter(menuItemsAdapter);
		recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
	}
	
	
	@Override
	public void onItemClicked(RecyclerView.Adapter< ? > adapter, View view, int viewPosition)
	{
		// The node is read from the renderer bound at that position, not from menuItems.
		final BaseMenuNode selectedNode = (BaseMenuNode) menuItemsAdapter.getRenderer(viewPosition).item;
		
		switch (selectedNode.getId())
		{	
		case MENU_ITEM_NODE_PROTECT:
			sendView("/v4/PM/Menu/Protect");
			getActivityFragmentController().replaceFragment(new FragmentV4_ServicePicker(), R.id.RootFrame, true, null);
			break;
		case MENU_ITEM_NODE_CLEAN:
			sendView("/v4/PM/Menu/Clean");
			// Any service filter is cleared first, so the apps list opens with all apps shown.
			getManager(V4_RuntimeManager.class).setFilterBy(null);
			getActivityFragmentController().replaceFragment(new FragmentV4_AppsList(null), R.id.RootFrame, true, null);
			break;
		case MENU_ITEM_NODE_BETA:
			getManager(V4_RuntimeManager.class).openBetaLink(getActivity());
			sendView("/v4/PM/Menu/JoinBeta");
			break;
		case MENU_ITEM_NODE_MY_ACCOUNT:
			sendView("/v4/PM/Menu/MyAccount");
			getActivityFragmentController().replaceFragment(FragmentV4_MyAccount.newInstance(), R.id.RootFrame, true, null);
			break;
		case MENU_ITEM_NODE_HELP:
			sendView("/v4/PM/Menu/Help");
			getActivityFragmentController().replaceFragment(new FragmentV4_WebView(WebPages.FAQ), R.id.RootFrame, true, null);
			break;
		case MENU_ITEM_NODE_SETTINGS:
			sendView("/v4/PM/Menu/Settings");
			getActivityFragmentController().replaceFragment(new FragmentV4_Settings(), R.id.RootFrame, true, null);
			break;
		case MENU_ITEM_NODE_ABOUT:
			getActivityFragmentController().replaceFragment(new FragmentV4_WebView(WebPages.About), R.id.RootFrame, true, null);
			break;
		case MENU_ITEM_NODE_SHARE:
			sendView("/v4/PM/Share/Menu");
			
			
			String shareUrl = getString(R.string.V4_Share_URL);
			

			String shareDialogTitle = getString(R.string.V4_ShareDialog_Title);
			
			// The share URL is put into the Twitter message, and that same text is also used as
			// the regular share message below.
			String twitterShareMessage = getString(R.string.V4_ShareBody_General_Twitter, shareUrl);
			getString(R.string.V4_ShareBody_General_Regular);
			
			
			FeedbackManager.ShareBuilder shareBuilder = new FeedbackManager.ShareBuilder();
			shareBuilder.setChooserTitle(shareDialogTitle);
			shareBuilder.setEmailSubject(getString(R.string.V4_Share_Subject));
			shareBuilder.setTwitterShareMessage(twitterShareMessage);
			shareBuilder.setRegularShareMessage(twitterShareMessage);
			shareBuilder.setMimeType("text/plain");

			getManager(FeedbackManager.class).openShareMenu(shareBuilder);
			break;
		case MENU_ITEM_UPGRADE:
			sendView("/v4/PM/Menu/Upgrade");
			// Asks whichever PurchaseProvider receives the event to show its purchase dialog.
			dispatchEvent(PurchaseProvider.class, new Processor<PurchaseProvider>()
			{
				@Override
				public void process(PurchaseProvider pp)
				{
					pp.onShowPurchaseDialog();
				}
			});
			// This case returns instead of breaking, so closeMenu is skipped and the drawer stays
			// open behind the purchase dialog.
			return;
		case MENU_ITEM_NODE_RATE:
		{
			getActivityFragmentController().replaceFragment(new BaseDialogFragment(DialogRendererV4_Rate.class), R.id.DialogFrame, true, null);

		}
			break;

		case MENU_ITEM_NODE_SEND_FEEDBACK:
		{
			getManager(V4_RuntimeManager.class).sendFeedback();

			break;
		}
		case MENU_ITEM_NODE_FamilyHub:
		{
			getActivityFragmentController().replaceFragment(new FragmentV4_FamilyHubBait(), R.id.RootFrame, true, null);
			break;
		}

		case MENU_ITEM_NODE_LanguageSelection:
		{

			BaseDialogFragment f = new BaseDialogFragment(DialogRendererV4_LanguageSelection.class);
			getActivityFragmentController().replaceFragment(f, R.id.DialogFrame, true, null);
			break;

		}

		case MenuGroup_Debug:
			// The debug group opens a submenu dialog; the drawer is still closed afterwards.
			showSubMenu((MenuGroup) selectedNode);
			break;
		default:
			break;
		}
		// Every case that breaks, including the default one, closes the drawer.
		closeMenu();
	}


	public void closeMenu()
	{
		// The drawer is not closed directly; instead, every DrawerAPI receiver of the event is
		// asked to close it.
		dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>()
		{
			@Override
			public void process(DrawerAPI drawerApi)
			{
				drawerApi.closeDrawer();
			}
		});
	}


	private void showSubMenu(final MenuGroup mi)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(mi.getTitle().resolveString());
		
		// Each row reuses the renderer stored in the recycled view's tag when there is one, and
		// otherwise creates and inflates a new one. Every group item must be a MenuNode, or the
		// cast in getView fails.
		ArrayAdapter<BaseMenuNode> adp = new ArrayAdapter<BaseMenuNode>(getActivity(), android.R.layout.select_dialog_singlechoice)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				RendererV4_MenuNode renderer = null;
				if (convertView != null)
					renderer = (RendererV4_MenuNode) convertView.getTag();

				if (convertView == null || renderer == null)
				{
					renderer = new RendererV4_MenuNode();
					renderer._createView(parent, LayoutInflater.from(getActivity()));
				}

				renderer.setPosition(position);
				renderer.setItem((MenuNode) getItem(position));
				renderer.render();
			
				return renderer.getRootView();
				
			}
		};
		adp.addAll(mi.getItems());
		
		builder.setAdapter(adp, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is a position in the adapter; it indexes the same getItems() array that
				// filled the adapter, so the two line up.
				mi.getListener().onMenuNodeSelected(mi.getItems()[which]);
			}
		});
		builder.show();
	}



	@Override
	public void onFilterChanged()
	{
		// Picking a filter closes the drawer.
		closeMenu();
	}
	@Override
	public void onDataLoaded()
	{
		reloadMenu();
	}
	
	
	
	@Override
	public void reloadMenu()
	{
		// Builds a fresh list and a new adapter on the current root view, so this assumes the view
		// has already been created.
		populateMenuItems();
		buildMenu(getRootView());
		
	}
	@Override
	public void onPartnerStatusChanged(Partner.PartnerStatus newStatus)
	{
		reloadMenu();
	}
}
