/*
 * Chooses the store product and a product label from the application type and the country reported
 * by IPManager. Both methods read ipManager, which init sets, so they need init to have run. A
 * missing country is treated as an empty country code.
 */
package com.syvatro.mypermissions.managers.productManager;

import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.consts.PurchaseableItem;
import com.syvatro.mypermissions.managers.ipmanager.IPManager;
import com.syvatro.mypermissions.managers.scriptExecuter.Country;

public class ProductManager extends BaseManager {

    private IPManager ipManager;

    public PurchaseableItem getPurchasableProduct() {
        Country country = ipManager.getCountry();
        if (country == null) {
            country = new Country();
            // Passes an empty country code rather than null to getIAPProduct.
            country.country = "";
        }
        ApplicationType type = ApplicationType.getType();
        return type.getIAPProduct(country.country);

    }

    @Override
    protected void init() {
        ipManager = getManager(IPManager.class);
    }

    public String getApplicationProductName() {
        Country country = ipManager.getCountry();
        // Gives "<productName>/<country>", for example a trailing "/" when the country is unknown.
        return String.format("%s/%s", ApplicationType.getType().productName, country != null ? country.country : "");
    }

}
