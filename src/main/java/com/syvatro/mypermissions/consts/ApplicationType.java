/*
 * Each constant bundles one build line's services, product name and feature flags, and getType
 * picks the constant for the running build by comparing its flavor with BuildConfig.FLAVOR. The
 * services array also sets the display order that getSortedServices applies. getIAPProduct is the
 * only method a constant overrides, so a line can sell a different subscription.
 */
package com.syvatro.mypermissions.consts;

import com.syvatro.mypermissions.BuildConfig;
import com.syvatro.mypermissions.managers.services.ServiceType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The build flavor of the current line (BuildConfig.FLAVOR picks the constant): the online
 * services it supports, its store product and key, its feedback address, its product name and
 * its feature flags. AllServices_Debug is no flavor; the debug tools use it for every service.
 */
public enum ApplicationType
{
    /**
     * Arguments are flavor, product name, showFreeTrial and allowShowExpressVPN, then the
     * supported services in display order.
     */
    WorldWide("worldwide", "worldwide", true, true,
              ServiceType.Android, ServiceType.Facebook, ServiceType.Google, ServiceType.Twitter, ServiceType.Yahoo, ServiceType.Dropbox, ServiceType.Instagram),
    WorldWide_MyPrivacy("myprivacy", "myprivacy", false, false,
              ServiceType.Android, ServiceType.Facebook, ServiceType.Google, ServiceType.Twitter, ServiceType.Yahoo, ServiceType.Dropbox, ServiceType.Instagram),
    HikariJapan("hikari", "hikari", false, false,
              ServiceType.Android, ServiceType.Facebook, ServiceType.Google, ServiceType.Twitter, ServiceType.YahooJapan, ServiceType.Dropbox, ServiceType.Instagram)
    {
        @Override
        public PurchaseableItem getIAPProduct(String country)
        {
            return PurchaseableItem.HikariYearlySubscription;
        }
    },
    /**
     * Passing ServiceType.values() lists every service in declaration order, so in this constant
     * the display order follows the ordinals.
     */
    AllServices_Debug("debug", "debug", false, false, ServiceType.values());

    /**
     * The application's public key in the store, as the older billing manager holds it; purchases
     * are verified against it.
     */
    private static final String IAP_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs1ITVSq4EfrN+9ASQMpjAQUdmx+x6fmvCEVkKsB5a1Yx/EVKWj8PG9iOWD6wyuQ9XqR0lrS/iirZaRimPRlKv7tyzZZ6qZ9Yhks8HsqAdH/RNHwlBahhJ00FAtOtlxeeAg/hn/76SHo55nkmITb/v2wZ2nFlxGwO/SJkQRJhAp8oN72uvdMbHpsy/2URHRcgoxlBSn8ONokkat9sGXHYgHFYvYaGJrEhM7ZZm+B1gVjnRINE2QMCUatKIiFVCh2V3izFJZj13vMia3VgbLQTGFzjHFOYoQ3D1NQ9PPmVrSN11qXIQ1a+hB79pQJP+wBedZEgvoIBa1XRlTs8bNMj0wIDAQAB";

    private final String        flavor;
    /**
     * Never handed to callers directly: getSupportedServices gives out copies, so the enum's own
     * order cannot be changed from outside.
     */
    private final ServiceType[] supportedServices;
    public final String         productName;
    public final String         feedbackEmail = "feedback@app.example";
    public final boolean        showFreeTrial;
    public final boolean        allowShowExpressVPN;

    ApplicationType(String flavor, String productName, boolean showFreeTrial, boolean allowShowExpressVPN, ServiceType... supportedServices)
    {
        this.flavor = flavor;
        this.productName = productName;
        this.showFreeTrial = showFreeTrial;
        this.allowShowExpressVPN = allowShowExpressVPN;
        this.supportedServices = supportedServices;
    }

    /**
     * The type of this build; an unknown flavor counts as WorldWide.
     */
    public static ApplicationType getType()
    {
        // The first constant whose flavor equals the build's flavor wins; the flavors are all
        // distinct, so at most one matches.
        for (ApplicationType type : values())
        {
            if (type.flavor.equals(BuildConfig.FLAVOR))
                return type;
        }
        return WorldWide;
    }

    /**
     * The given services in the order the current type lists them.
     */
    public static ServiceType[] getSortedServices(ServiceType[] services)
    {
        final List<ServiceType> order = Arrays.asList(getType().supportedServices);
        // Sorts a copy, so the caller's array is left as it was.
        ServiceType[] sorted = Arrays.copyOf(services, services.length);
        Arrays.sort(sorted, new Comparator<ServiceType>()
        {
            @Override
            public int compare(ServiceType s1, ServiceType s2)
            {
                // A service missing from the current list gets the list size plus its ordinal, so
                // it sorts after every listed service, and unlisted services keep their enum order
                // among themselves. Example: for WorldWide the list has 7 entries, so the unlisted
                // YahooJapan gets 7 plus its ordinal and lands last.
                int i1 = order.indexOf(s1), i2 = order.indexOf(s2);
                if (i1 == -1) i1 = order.size() + s1.ordinal();
                if (i2 == -1) i2 = order.size() + s2.ordinal();
                return i1 - i2;
            }
        });
        return sorted;
    }

    public ServiceType[] getSupportedServices()
    {
        return Arrays.copyOf(supportedServices, supportedServices.length);
    }

    public boolean isServiceSupported(ServiceType service)
    {
        // Linear scan of the constant's list; a null service gives false.
        return Arrays.asList(supportedServices).contains(service);
    }

    public boolean isWorldWideOrMyPrivacy()
    {
        return this == WorldWide || this == WorldWide_MyPrivacy;
    }

    public String getIAPKey()
    {
        return IAP_KEY;
    }

    /**
     * The subscription sold in the given country (the country may be empty when unknown).
     */
    public PurchaseableItem getIAPProduct(String country)
    {
        return PurchaseableItem.WorldWideYearlySubscription;
    }
}
