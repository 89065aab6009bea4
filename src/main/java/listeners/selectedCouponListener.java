/*
 * Called with a coupon, its selected flag and its row position in the list.
 */
package listeners;

import datamodels.CouponDataModel;

public interface selectedCouponListener {
    void selectedCouponPrice(CouponDataModel coupon, boolean selected, int position);
}
