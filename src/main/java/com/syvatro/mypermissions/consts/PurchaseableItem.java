/*
 * Purchasable subscription items, each tied to one store product id string, which getProductId
 * returns unchanged.
 */
package com.syvatro.mypermissions.consts;

public enum PurchaseableItem
{
    HikariYearlySubscription("ja.mypermissions.permissions.yearlysubscriptionrenewable"),
    WorldWideYearlySubscription("my_permissions_yearly_subs_revoke_10_fr20"),
    WorldWideMonthlyLowPriceSubscription("my_permissions_monthly_subs_3");

    String productId;

    PurchaseableItem(String productId)
    {
        this.productId = productId;
    }

    public String getProductId() 
    {
        return this.productId; 
    }
}
