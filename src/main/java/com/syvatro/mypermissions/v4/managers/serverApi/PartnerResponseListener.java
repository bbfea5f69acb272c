/*
 * Declares an HTTP listener whose responses are parsed into PartnerResponse, a holder of nullable
 * payment fields. Its getters turn a missing value into false, 0 or an empty string. Results of
 * separate partner calls can be combined into one object through merge.
 */
package com.syvatro.mypermissions.v4.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;

abstract public class PartnerResponseListener extends HttpResponseListener<PartnerResponseListener.PartnerResponse> {
    public PartnerResponseListener() {
        super(PartnerResponseListener.PartnerResponse.class);
    }

    public final static class PartnerResponse {
        public Boolean isPaid;
        public Long graceUntilMillis;
        public Long expirationMillis;
        public Long purchaseMillis;
        public String plan;

        public boolean isPaid() {
            return isPaid != null && isPaid;
        }

        /**
         * Only a positive timestamp counts as a grace period; null, 0 or a negative value means
         * none.
         */
        public boolean hasGrace() {
            return graceUntilMillis != null && graceUntilMillis > 0;
        }

        public long getExpirationDate() {
            return expirationMillis == null ? 0 : expirationMillis;
        }

        public long getPurchaseDate() {
            return purchaseMillis == null ? 0 : purchaseMillis;
        }

        public String getPlan() {
            return plan == null ? "" : plan;
        }

        /**
         * Copies only the fields the argument actually set: a non-null isPaid (false included), a
         * grace, expiration or purchase time above zero, and a non-empty plan. All other fields
         * keep their current values. For example, {isPaid=true, plan="pro"} merged with
         * {isPaid=false, plan=null} becomes {isPaid=false, plan="pro"}. The argument must be
         * non-null, and the method returns this so calls can be chained.
         */
        public PartnerResponse merge(PartnerResponse paymentStatusResponse) {
            if (paymentStatusResponse.isPaid != null)
                isPaid = paymentStatusResponse.isPaid;

            if (paymentStatusResponse.hasGrace())
                graceUntilMillis = paymentStatusResponse.graceUntilMillis;

            if (paymentStatusResponse.getExpirationDate() > 0)
                expirationMillis = paymentStatusResponse.expirationMillis;

            if (paymentStatusResponse.getPurchaseDate() > 0)
                purchaseMillis = paymentStatusResponse.purchaseMillis;

            if (paymentStatusResponse.getPlan().length() > 0)
                plan = paymentStatusResponse.plan;
            return this;
        }
    }
}
