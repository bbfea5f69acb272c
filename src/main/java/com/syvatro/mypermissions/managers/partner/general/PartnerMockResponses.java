/*
 * Holds three canned partner status responses for debug checks: paid without grace, unpaid with a
 * grace period one day past purchase, and unpaid with no dates. get picks one of them at random
 * with Tools.getRandomEnumValue. Each constant overrides getMockResponse, so the base method's
 * null return never comes out of get. Timestamps come from the clock at each call, so two calls on
 * the same constant give different millis.
 */
package com.syvatro.mypermissions.managers.partner.general;

import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.v4.managers.serverApi.PartnerResponseListener;

import java.util.Date;

public enum PartnerMockResponses
{

    PaidUserNoGrace
            {
                public PartnerResponseListener.PartnerResponse getMockResponse()
                {
                    PartnerResponseListener.PartnerResponse response = new PartnerResponseListener.PartnerResponse();
                    response.plan = "Mock Plan";
                    response.isPaid = true;
                    response.purchaseMillis = new Date().getTime();
                    // Expiration equals purchase time, so the paid mock has no gap between them.
                    response.expirationMillis = new Date().getTime();
                    return response;
                }
            },
    UserWithGrace
            {
                public PartnerResponseListener.PartnerResponse getMockResponse()
                {
                    PartnerResponseListener.PartnerResponse response = new PartnerResponseListener.PartnerResponse();
                    response.plan = "Mock Plan";
                    response.isPaid = false;
                    response.purchaseMillis = new Date().getTime();
                    response.expirationMillis = new Date().getTime();
                    // Grace is derived from the purchase time with one day added through
                    // Tools.dateWithDays.
                    response.graceUntilMillis = Tools.dateWithDays(response.purchaseMillis, 1);
                    return response;
                }
            },
    NotPaidUser
            {
                public PartnerResponseListener.PartnerResponse getMockResponse()
                {
                    PartnerResponseListener.PartnerResponse response = new PartnerResponseListener.PartnerResponse();
                    response.plan = "Mock Plan";
                    response.isPaid = false;
                    // Explicit nulls mark the mock as having no purchase, expiration or grace
                    // dates at all.
                    response.purchaseMillis = null;
                    response.expirationMillis = null;
                    response.graceUntilMillis = null;
                    return response;
                }
            };

    /**
     * Each call may return a different constant, so chained requests can get mismatched mocks.
     */
    public static PartnerMockResponses get()
    {
        return Tools.getRandomEnumValue(PartnerMockResponses.class);
    }

    public PartnerResponseListener.PartnerResponse getMockResponse()
    {
        return null;
    }
}
