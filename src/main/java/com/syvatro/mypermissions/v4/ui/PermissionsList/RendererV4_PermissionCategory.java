/*
 * Binds one permission category row: a title and icon from the category's group type, an
 * open-state arrow, and an HTML list of translated permission names. In that list, new permissions
 * are shown apart from existing ones. A click toggles the row's selection, which shows or hides
 * the list, and flips the arrow between two fades. setApp must run before render, because the
 * new-permission list and the edit highlighting both come from the app.
 */
package com.syvatro.mypermissions.v4.ui.PermissionsList;

import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.managers.PermissionsManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

import java.util.Arrays;
import java.util.List;

public class RendererV4_PermissionCategory extends GenericRecylerAdapter.ItemRenderer<PermissionCategory> implements View.OnClickListener {
	public ImageView categoryIcon;
	public TextView categoryName;
	public ImageView openStateIcon;
	public TextView permissionsTextView;

	private DB_App app;
	private List<String> deltaPermissions;
	private boolean highlightEditablePermissions;

	public RendererV4_PermissionCategory() {
		super(R.layout.v4_renderer__app_permission_list_in_category);
	}

	public void setApp(DB_App app) {
		this.app = app;
		// Names in the app's new-permissions list go into the separate new section in render.
		deltaPermissions = Arrays.asList(app.getNewPermissions());
		// Highlighting applies only when the account's service is Android and the manager reports
		// the app's package as editable.
		highlightEditablePermissions = ServiceType.Android == app.getAccount().getService() && getManager(PermissionsManager.class).canEditPermissionsForPackage( app.getAppId());
	}

	@Override
	protected void extractViews(View inflatedView) {
		categoryName = (TextView) inflatedView.findViewById(R.id.category_name);
		permissionsTextView = (TextView) inflatedView.findViewById(R.id.permissions);
		categoryIcon = (ImageView) inflatedView.findViewById(R.id.category_icon);
		openStateIcon = (ImageView) inflatedView.findViewById(R.id.Icon_OpenState);

		inflatedView.setOnClickListener(this);
	}

	@Override
	protected void applyAnimation(View inflatedView) {
		Animation fade = AnimationUtils.loadAnimation(getApplication(), R.anim.v4_fade_in);
		fade.setDuration(200);
		// Staggers rows: the row at position 3 starts after 150, at 50 per position.
		fade.setStartOffset(myPosition * 50);
		inflatedView.startAnimation(fade);
	}

	@Override
	public void onClick(View v) {
		// The arrow is hidden when no permission had a translation, so such rows cannot expand.
		if (openStateIcon.getVisibility() != View.VISIBLE) {
			return; //no permissions
		}

		toggleSelection();
		if (isSelected()) {
			sendView("/v4/PM/PermissionsExpanded");
		}
		// Fades the arrow out, flips it by negating scaleY while hidden, then fades it back in,
		// reading the selection at that moment.
		setAnimationToView(openStateIcon, R.anim.v4_fade_out, 200, new AnimationListenerImpl() {
			@Override
			public void onAnimationEnd(Animation animation) {
				//flip icon
				openStateIcon.setScaleY(isSelected() ? -1f : 1f);
				setAnimationToView(openStateIcon, R.anim.v4_fade_in, 200, null);
			}
		});
	}

	@Override
	protected void render(PermissionCategory item) {
		// The expanded state is reapplied from the selection on every bind, because row views are
		// reused.
		permissionsTextView.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
		openStateIcon.setScaleY(isSelected() ? -1f : 1f);

		// The title and icon come from the group type for the item's key, which may differ from
		// the item's own type.
		PermissionsCategoryType category = PermissionsCategoryType.getGroupType(item.getType().key);

		//0. TITLE
		categoryName.setText(category.categoryTitle);

		//1. ICON
		categoryIcon.setImageDrawable(getApplication().getResources().getDrawable(category.iconId));

		//editable version
		if (highlightEditablePermissions) {
			// Starts black and turns gray when any permission in the category is editable; the
			// icon is gray either way.
			categoryName.setTextColor(getColor(android.R.color.black));
			categoryIcon.setColorFilter(getColor(R.color.V4_Gray));
			for (String permissionName : item.permissions) {
				if (ServiceType.Android == app.getAccount().getService() && getManager(PermissionsManager.class).isEditablePermission(permissionName)) {
					categoryName.setTextColor(getColor(R.color.V4_Gray));
					categoryIcon.setColorFilter(getColor(R.color.V4_Gray));
					break;
				}
			}
		}

		PermissionsManager.PermissionsTranslations translations = getManager(PermissionsManager.class).getTranslations();
		// Without translations, only the title and icon are updated; the list text and arrow
		// visibility are left as they were.
		if (translations == null) {
			return;
		}

		String newPermissionsHtml = "";
		String existingPermissionsHtml = "";
		String[] permissions = item.getPermissions();
		for (String permissionShortName : permissions) {
			String permissionTitle = getTranslation(translations, permissionShortName);
			// Permissions without a translation are skipped and do not count toward showing the
			// arrow.
			if (permissionTitle == null) {
				continue;
			}

			if (deltaPermissions.contains(permissionShortName) == false) {
				existingPermissionsHtml = existingPermissionsHtml + getColoredDot("• ") + permissionTitle + "<br\\>";
			} else {
				// New permissions are indented by two non-breaking spaces.
				newPermissionsHtml = newPermissionsHtml + "&nbsp;&nbsp;" + getColoredDot("• ") + permissionTitle + "<br\\>";
			}
		}
		openStateIcon.setVisibility((newPermissionsHtml.length() + existingPermissionsHtml.length()) == 0 ? View.GONE : View.VISIBLE);

		// The format string receives the new list first, then the existing list.
		if (newPermissionsHtml.length() > 0) {
			//show new and existing
			permissionsTextView.setText(getStringAsHtml(R.string.V4_NewPermissions_Html_Format, newPermissionsHtml, existingPermissionsHtml));
		} else {
			//no new permissions, show existing
			permissionsTextView.setText(Html.fromHtml(existingPermissionsHtml));
		}
	}

	@NonNull
	private String getColoredDot(String dotSymbol) {
		// Inserts the color int as its decimal value in the font tag's color attribute.
		return "<font color=\"" + getColor(R.color.V4_Gray) + "\">" + dotSymbol + "</font>";
	}

	private String getTranslation(PermissionsManager.PermissionsTranslations translations, String permissionShortName) {
		// Looks up by the app's service and the short name; a null result makes render skip that
		// permission.
		return translations.getPermissionsTranslation(app.getService(), permissionShortName);
	}
}
