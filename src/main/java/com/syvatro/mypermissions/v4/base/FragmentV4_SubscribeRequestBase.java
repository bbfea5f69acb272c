/*
 * Gates an action behind a subscription check and drives the purchase flow that follows.
 * verifySubscribeAndRun runs the action at once when the pfrEnabled preference is off or the
 * current user is a partner. Otherwise it shows the host activity's loader and asks the purchase
 * manager whether a subscription exists. On success it runs the action; on failure it shows a buy
 * dialog whose Buy Now handler calls purchaseSubscription with the same action. Separately,
 * displayPaymentWarning shows or removes a child warning fragment that carries the partner
 * grace-period expiration time.
 */
package com.syvatro.mypermissions.v4.base;

import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;
import com.syvatro.mypermissions.iap.SkuDetails;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.managers.productManager.ProductManager;
import com.syvatro.mypermissions.managers.purchaseManager.PurchaseListener;
import com.syvatro.mypermissions.managers.purchaseManager.PurchaseManagerImpl;
import com.syvatro.mypermissions.v4.activities.MP4BaseActivity;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_Subscribe;
import com.syvatro.mypermissions.v4.ui.paymentWarning.FragmentV4_PaymentWarning;

public abstract class FragmentV4_SubscribeRequestBase extends MPBaseFragment {

    /**
     * Created lazily on first show and reused afterwards, so repeated show and hide calls act on
     * the same fragment instance.
     */
    protected FragmentV4_PaymentWarning paymentWarning;

    protected FragmentV4_SubscribeRequestBase(int layoutId, AppTheme theme, MenuType menuType) {
        super(layoutId, theme, menuType);
    }

    protected FragmentV4_SubscribeRequestBase(int layoutId, AppTheme theme, MenuType menuType, String title) {
        super(layoutId, theme, menuType, title);
    }

    protected FragmentV4_SubscribeRequestBase(int layoutId, AppTheme theme, MenuType menuType, int titleId) {
        super(layoutId, theme, menuType, titleId);
    }

    protected FragmentV4_SubscribeRequestBase(int layoutId, AppTheme theme, MenuType menuType, int titleId, String title) {
        super(layoutId, theme, menuType, titleId, title);
    }

    //region Alert dialogs
    //region Warning
    private void showPaymentWarning() {
        if (paymentWarning == null) {
            paymentWarning = new FragmentV4_PaymentWarning();
        }
        // The expiration time is refreshed on every show, not just on creation, so a reused
        // fragment always gets the partner manager's current value.
        paymentWarning.setExpirationTime(getManager(PartnerManager.class).gracePeriodExpiration());

        getChildFragmentController().replaceFragment(paymentWarning, R.id.paymentMethodWarning, paymentWarning.getTag(), false, AnimationType.FADE);
    }

    private void hidePaymentWarning() {
        getChildFragmentController().removeFragment(paymentWarning, AnimationType.FADE);
    }

    /**
     * The single public entry point for the warning; true places the fragment in the
     * paymentMethodWarning container with a fade, false removes it with a fade.
     */
    public void displayPaymentWarning(boolean display) {
        if (display) {
            showPaymentWarning();
        } else {
            hidePaymentWarning();
        }
    }
    //endregion

    @Override
    public void onPause() {
        super.onPause();
        // Turns the loader off when the fragment pauses, so a subscription check still running
        // when the user leaves does not leave the spinner on screen.
        showLoader(false);
    }

    // Only the main activity has the loader; these fragments also live in MP4NotificationActivity.
    private void showLoader(boolean show) {
        if (getActivity() instanceof MP4BaseActivity) {
            ((MP4BaseActivity) getActivity()).showLoader(show);
        }
    }

    //endregion

    //region Subscription

    protected void verifySubscribeAndRun(final Runnable action, final String screen) {

        // A check is needed only when both hold: the pfrEnabled preference is true and the user is
        // not the current partner. For example, pfrEnabled true with a partner user skips straight
        // to the action.
        boolean requiresSubscription = getManager(V4_PreferencesManager.class).pfrEnabled.get() && !getManager(PartnerManager.class).isCurrentPartner();
        if (!requiresSubscription) {
            // A null action is allowed everywhere in this flow; it just means nothing runs after
            // the check.
            if (action != null) {
                action.run();
            }
            return;
        }

        // Turned off again in both result callbacks, and also by onPause.
        showLoader(true);

        getManager(PurchaseManagerImpl.class).checkIfSubscribed(getActivity(), new PurchaseListener() {
            @Override
            public void onPurchaseCompleted(int requestCode) {
                //in case user press back button
                if (getActivity() == null) {
                    return;
                }
                showLoader(false);

                // The action is passed to postOnUI rather than run inline inside the purchase
                // callback.
                postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        if (action != null) {
                            action.run();
                        }
                    }
                });
            }

            @Override
            public void onPurchaseFailed(int requestCode, final String productId) {
                //in case user press back button
                if (getActivity() == null) {
                    return;
                }
                showLoader(false);
                //purchase is not complete
                String sku = getManager(ProductManager.class).getPurchasableProduct().getProductId();
                SkuDetails skuDetails = getManager(PurchaseManagerImpl.class).getSkuDetails(sku);
                String priceTxt = skuDetails != null ? skuDetails.getPrice() : "15$";

                //show the dialog
                DialogRendererV4_Subscribe buyDialog = DialogRendererV4_Subscribe.newInstance(priceTxt, screen);
                buyDialog.setOnBuyNowHandler(new Runnable() {
                    @Override
                    public void run() {
                        // Buying starts a real purchase with the same action, so a successful
                        // purchase continues exactly where the blocked action left off.
                        purchaseSubscription(action);
                    }
                });
                getActivityFragmentController().replaceFragment(buyDialog, R.id.DialogFrame, true, null);
                // Stored in preferences after the dialog is placed, recording that the buy dialog
                // has been shown.
                getManager(V4_PreferencesManager.class).shownDashboardBuyDialog.set(true);
            }

            @Override
            public void onSubscriptionCancelled() {
                logVerbose("onSubscriptionCancelled");
            }
        });
    }

    /**
     * Purchases the product reported by ProductManager. Only completion is handled: it runs the
     * action and then sends an analytics view; failure and cancellation do nothing here.
     */
    protected void purchaseSubscription(final Runnable action) {
        getManager(PurchaseManagerImpl.class).purchase(getActivity(), getManager(ProductManager.class).getPurchasableProduct().getProductId(), new PurchaseListener() {

            @Override
            public void onPurchaseCompleted(int requestCode) {
                if (action != null) {
                    action.run();
                }
                sendView("/v4/PM/PurchaseSubscription/Annual/PurchaseCompleted");
            }

            @Override
            public void onPurchaseFailed(int requestCode, String productId) {

            }

            @Override
            public void onSubscriptionCancelled() {

            }
        });
    }

    //endregion
}
