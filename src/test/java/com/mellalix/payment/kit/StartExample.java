/*
 * Runs the kit's opening screens once and prints what they show instead of asserting. It prints
 * the coupons offered on the first screen, then continues to the options screen and prints the
 * total and every way to pay listed in its grid.
 */
package com.mellalix.payment.kit;

import android.widget.GridView;
import android.widget.TextView;

import datamodels.CouponDataModel;
import datamodels.PayMethodCommonListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the kit as a merchant's app does, under Robolectric with the gateway stand-in, and prints
 * what it shows. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends KitTestSupport {

    @Test
    public void startTheKit() throws Exception {
        // The merchant's server creates the transaction at the gateway; the app starts the kit.
        String accessKey = createTransaction("1000.00", "9876543210");
        // startKit leaves the first screen in the inherited start field, which the lines below
        // read.
        startKit(accessKey);
        System.out.println("Screen: " + start.getClass().getSimpleName());
        for (CouponDataModel coupon : start.couponList) {
            System.out.println("  coupon: " + coupon.coupon_brand + " - " + coupon.coupon_offer_title + " (worth " + coupon.coupon_price + ")");
        }
        // The customer goes on to the ways to pay.
        start.findViewById(R.id.button_coupons_continue).performClick();
        options = next(start, PWEPaymentOptionActivity.class).get();
        System.out.println("Screen: " + options.getClass().getSimpleName());
        System.out.println("  amount:" + ((TextView) options.findViewById(R.id.text_total_payment_amount)).getText());
        GridView ways = options.findViewById(R.id.list_payment_option);
        // getCount and getItemAtPosition go through the grid's adapter, so ways that are not laid
        // out on screen are printed too.
        for (int i = 0; i < ways.getCount(); i++) {
            System.out.println("  way to pay: " + ((PayMethodCommonListModel) ways.getItemAtPosition(i)).label);
        }
    }
}
