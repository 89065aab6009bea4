/*
 * Shows the details of one coupon passed in the launching intent: brand image, brand name, offer
 * title, description and terms. onCreate sets up the toolbar, looks up the views in initView and
 * then fills them in mapCouponDetailInfo. It also registers a receiver for the session timer
 * broadcast. On expiry the time-out goes to the activity held in
 * PWEStaticDataModel.topActivityCoup, this screen closes, and the receiver is unregistered in
 * onDestroy.
 */
package com.mellalix.payment.kit;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import datamodels.CouponDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;
import helper.PWEGeneralHelper;

public class PWECouponsDetailActivity extends AppCompatActivity {

    public CouponDataModel selectedCoupon;
    public TextView tv_internet_label;

    TextView textview_coup_brand, textview_offer_title, textview_coup_tnc, textview_coup_offer_detail;
    ImageView img_couponBrand;


    private PWEGeneralHelper generalHelper;
    private BroadcastReceiver timerBroadCastReciever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwecoupons_detail);

        // The helper is created first because both the action bar setup and initView use it.
        generalHelper = new PWEGeneralHelper(PWECouponsDetailActivity.this);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        generalHelper.setPWEActionBar(getSupportActionBar(), true);

        // Resets the shared minimize flag to 0 each time this screen is created.
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        // The launcher must put the coupon under "selectedCoupon", because mapCouponDetailInfo
        // reads its fields with no null check.
        selectedCoupon = (CouponDataModel) getIntent().getSerializableExtra("selectedCoupon");

        // initView must run before mapCouponDetailInfo, which writes into the views it finds.
        initView();
        mapCouponDetailInfo();
        // The session timer's broadcast: at expiry this screen hands the time-out on.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The time-out runs only when "is_session_expired" is true; a missing extra counts
                // as false.
                if (intent.getBooleanExtra("is_session_expired", false)) {
                    setTimoutResult();
                }
            }
        };
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));


    }

    private void mapCouponDetailInfo() {

        // The placeholder shows until a cached or downloaded bitmap replaces it.
        img_couponBrand.setImageResource(PWEStaticDataModel.PWEDefaultPlaceholder);

        // An exception during image loading is only printed, so the text fields below are still
        // filled.
        try {
            // The cache is keyed by the image name. On a miss, a download task with that name
            // fetches from coupon_image_location and gets the view to update.
            Bitmap imgCache = PWECacheImageManager.getImage(this, selectedCoupon.coupon_image_name);
            if (imgCache == null) {
                PWEDownloadImageManager imagetask = new PWEDownloadImageManager(this, selectedCoupon.coupon_image_name);
                imagetask.setImageView(img_couponBrand);
                imagetask.execute(selectedCoupon.coupon_image_location);

            } else {
                img_couponBrand.setImageBitmap(imgCache);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        textview_coup_brand.setText(selectedCoupon.coupon_brand);
        textview_coup_offer_detail.setText(selectedCoupon.coupon_content);
        textview_offer_title.setText(selectedCoupon.coupon_offer_title);
        textview_coup_tnc.setText(selectedCoupon.coupon_tnc);

    }

    private void initView() {
        tv_internet_label = (TextView) findViewById(R.id.no_internet_text);
        img_couponBrand = (ImageView) findViewById(R.id.image_coupon_brand);
        textview_offer_title = (TextView) findViewById(R.id.text_coup_offer_titile);
        textview_coup_offer_detail = (TextView) findViewById(R.id.text_coup_offer_description);
        textview_coup_tnc = (TextView) findViewById(R.id.text_coupon_tnc);
        textview_coup_brand = (TextView) findViewById(R.id.text_coupon_brandname);

        generalHelper.setPWEActionBarTitle();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void setTimoutResult() {
        PWEStaticDataModel.topActivityCoup.setTimoutResult();
        PWECouponsDetailActivity.this.finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow has the id android.R.id.home and is handled like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration made in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(timerBroadCastReciever);
    }
}
