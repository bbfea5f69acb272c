/*
 * Shows one stored app's permissions as expandable category rows in a vertical RecyclerView. The
 * app is loaded from V4_StorageManager by the database id in the arguments, while
 * PermissionsManager resolves translations asynchronously. renderPermissions runs after each of
 * these and builds the list only once both are ready. When the list is built, categories holding
 * new permissions (if asked for) and the requested category are selected, which the renderer shows
 * as expanded rows.
 */
package com.syvatro.mypermissions.v4.ui.PermissionsList;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.managers.PermissionsManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FragmentV4_PermissionsList extends BaseFragment implements IntentKeys {

	private ArrayDataModel<PermissionCategory> dataModel;
	private GenericRecylerAdapter<PermissionCategory> permissionsAdapter;
	private View noPermissionsLabel;
	private DB_App app;
	private boolean translationsResolved;

	private boolean openNewPermisisons;
	private PermissionsCategoryType categoryType;

	public FragmentV4_PermissionsList() {
		super(R.layout.v4_fragment__permissions_list, null);
	}

	/**
	 * Arguments go into a Bundle so they survive the framework recreating the fragment through the
	 * no-arg constructor; a null category is left out and read back as -1.
	 */
	public FragmentV4_PermissionsList(long appDbId, PermissionsCategoryType categoryType, boolean openNewPermissions) {
		this();

		Bundle args = new Bundle();
		args.putLong("Key_AppDBId", appDbId);
		if (categoryType != null) {
			args.putInt("Key_PermissionsCategoryType", categoryType.ordinal());
		}
		args.putBoolean("Key_OpenNewPermissions", openNewPermissions);
		setArguments(args);
	}

	@Override
	protected void onViewCreated(View inflatedView) {
		// Each row renderer gets the app field, which is set before any data model exists, so rows
		// are only bound once app is non-null.
		permissionsAdapter = new GenericRecylerAdapter<PermissionCategory>(this, RendererV4_PermissionCategory.class) {
			@Override
			protected void setupRenderer(ItemRenderer<? extends PermissionCategory> renderer) {
				((RendererV4_PermissionCategory)renderer).setApp(app);
			}
		};

		// setup the list
		final RecyclerView recyclerPermissionsList = (RecyclerView) inflatedView.findViewById(R.id.RecyclerPermissionsList);
		recyclerPermissionsList.setLayoutManager(new LinearLayoutManager(baseActivity, LinearLayoutManager.VERTICAL, false));
		recyclerPermissionsList.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
		recyclerPermissionsList.setAdapter(permissionsAdapter);

		final long appDbId = getArguments().getLong("Key_AppDBId");
		openNewPermisisons = getArguments().getBoolean("Key_OpenNewPermissions");
		// -1 when no category was stored; otherwise the stored ordinal maps back to its enum
		// value.
		int categoryTypeIdenifier = getArguments().getInt("Key_PermissionsCategoryType", -1);
		if (categoryTypeIdenifier != -1) {
			categoryType = PermissionsCategoryType.values()[categoryTypeIdenifier];
		}
		Tools.MUST_NEVER_HAPPEN(appDbId, -1, "missing app db id to display");

		noPermissionsLabel = inflatedView.findViewById(R.id.NoPermissionsLabel);
		// Stays hidden unless rendering finds no category, and also stays hidden if the app is not
		// found and nothing renders.
		noPermissionsLabel.setVisibility(View.INVISIBLE);

		final V4_StorageManager datamanager = getManager(V4_StorageManager.class);
		final DB_App app = datamanager.getAppBy(appDbId);
		if (app != null) {
			renderApp(app);
		}

		getManager(PermissionsManager.class).resolveLanguageTranslation(new Processor<PermissionsManager.PermissionsTranslations>() {
			@Override
			public void process(PermissionsManager.PermissionsTranslations data) {
				// The translations passed in are not used here; the flag is set and rendering
				// retried inside postOnUI, and rows read translations from the manager themselves.
				postOnUI(new Runnable() {
					@Override
					public void run() {
						translationsResolved = true;
						renderPermissions();
					}
				});
			}
		});

	}

	private void renderApp(DB_App app) {
		this.app = app;

		renderPermissions();
	}

	private void renderPermissions() {
		// Whichever of app loading and translation resolving finishes last does the work; a
		// non-null dataModel marks the list as built so it is never rebuilt.
		if (app == null || !translationsResolved || dataModel != null) {
			return; //already rendered OR can't render yet
		}

		HashMap<String, String[]> appPermissionsMap = app.getPermissions();
		List<PermissionCategory> filteredPermissions = new ArrayList<>();
		// Walking the enum keeps categories in declaration order and drops permissions stored
		// under keys that no category type matches.
		for (PermissionsCategoryType type : PermissionsCategoryType.values()) {
			String[] permissions = appPermissionsMap.get(type.key);
			if (permissions == null) {
				continue;
			}
			PermissionCategory category = new PermissionCategory(type, permissions);
			filteredPermissions.add(category);
			if (openNewPermisisons) {
				// Flags the category when any new permission belongs to it: with permissions [A,
				// B] and new [C, B], C misses, B hits and the loop stops.
				for (String deltaPermission : app.getNewPermissions()) {
					List<String> categoryPermissions = Arrays.asList(category.getPermissions());
					if (categoryPermissions.contains(deltaPermission)) {
						category.hasNewPermissions = true;
						break; //try next category
					}
				}
			}
		}

		dataModel = new ArrayDataModel<>(PermissionCategory.class, Tools.toArray(filteredPermissions, PermissionCategory.class));
		permissionsAdapter.setDataModel(dataModel);
		if (openNewPermisisons) {
			for (PermissionCategory category : filteredPermissions) {
				if (category.hasNewPermissions == false) {
					continue;
				}
				// Selection expands the row; PermissionCategory equals by type alone, so matching
				// is by category type.
				dataModel.select(category);
			}
		}

		// The requested category is selected as well, independently of the new-permissions pass.
		if (categoryType != null) {
			for (PermissionCategory categoryPermissions : filteredPermissions) {
				if (categoryPermissions.getType() != categoryType) {
					continue;
				}
				dataModel.select(categoryPermissions);
			}
		}

		if (dataModel.getCount() == 0) {
			noPermissionsLabel.setVisibility(View.VISIBLE);
		}
	}


}
