/*
 * Provides the setup that the kit tests share. Before each test a GatewayStandIn server starts and
 * both base URLs in PWEStaticDataModel point at it; after each test the server stops. Tests create
 * a transaction as a merchant's server would, start the kit with its access key, and move between
 * screens with next, which builds the activity that the previous screen started. Results go back
 * with resultToMerchant, from the top screen down to the start. playPaymentPage does the web
 * page's part: it posts the loaded form and hands the answer to the page's PwePayStatus interface.
 * Waits spin the main looper, because network answers come back on it.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import datamodels.PWEStaticDataModel;
import datamodels.PayMethodCommonListModel;

import gateway.GatewayStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the tests share: the gateway stand-in on this machine, the merchant's server (creating a
 * transaction), the hops between screens as Android makes them, and the payment page's part.
 */
public abstract class KitTestSupport {
    /**
     * A fresh gateway for each test; tests change its config and read the transactions it
     * recorded.
     */
    protected GatewayStandIn gateway;
    protected String baseUrl;
    /**
     * Set by startKit and openWay. resultToMerchant always puts start and options at the bottom of
     * the chain, so both must be set before results are handed down.
     */
    protected PWECouponsActivity start;
    protected PWEPaymentOptionActivity options;
    /** The screen that openWay opened last. */
    protected ActivityController<? extends Activity> opened;
    /** The pay_mode that startKit gives the kit. */
    protected String payMode = "test";

    @Before
    public void startGateway() {
        gateway = new GatewayStandIn();
        baseUrl = gateway.start();
        // These URLs are static fields, so each test sets them again. Setting both lets the test
        // and production pay modes reach the same server.
        PWEStaticDataModel.REST_BASE_URL = baseUrl;
        PWEStaticDataModel.REST_BASE_URL_TEST = baseUrl;
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline; past it the wait fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check so handlers posted by network callbacks run. The condition
            // is always checked at least once before the deadline can end the wait.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeps briefly so network threads can post their answers before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Sends the fields as a URL-encoded form POST and returns the reply body as UTF-8 text. Fields
     * are joined with & in the map's order, so {a=1, b=x y} gives a=1&b=x+y, and an empty map
     * sends an empty body. HttpURLConnection throws when the body of an error status is read, so a
     * failing call fails the test.
     */
    public static String post(String url, Map<String, String> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and its stream closed before the reply is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /** The merchant's server creates a transaction at the gateway and gets its access key. */
    protected String createTransaction(String amount, String phone) throws Exception {
        return createTransaction(amount, phone, "asha@example.com");
    }

    /** The same for a customer of that email (the gateway keeps saved cards by email). */
    protected String createTransaction(String amount, String phone, String email) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("amount", amount);
        // nanoTime gives every transaction its own txnid within a run.
        fields.put("txnid", "TXN" + System.nanoTime());
        fields.put("firstname", "Asha Rao");
        fields.put("email", email);
        fields.put("phone", phone);
        // The gateway answers with JSON, and only access_key is kept.
        return new JSONObject(post(baseUrl + "/payment/initiateLink", fields)).getString("access_key");
    }

    /** The merchant's app starts the kit; returns the start once the payment info is stored. */
    protected ActivityController<PWECouponsActivity> startKit(String accessKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PWECouponsActivity.class);
        intent.putExtra("access_key", accessKey);
        // pay_mode comes from the payMode field, so a test sets payMode before calling this.
        intent.putExtra("pay_mode", payMode);
        ActivityController<PWECouponsActivity> controller = Robolectric.buildActivity(PWECouponsActivity.class, intent).setup();
        // start is assigned before the wait because the condition reads it.
        start = controller.get();
        // Waits for one of three outcomes: the start finished, it started another screen, or its
        // coupon list filled.
        waitFor(() -> start.isFinishing() || shadowOf(start).peekNextStartedActivity() != null || start.couponList.size() > 0);
        return controller;
    }

    /**
     * Starts the kit for a new transaction, goes on from the coupons to the options list, and taps
     * the way to pay of that unique_code; returns the screen that opens.
     */
    protected <T extends Activity> T openWay(String accessKey, String uniqueCode, Class<T> screen) {
        startKit(accessKey);
        // Without coupons there is no continue tap, and next then expects the start to have
        // started the options itself.
        if (!start.couponList.isEmpty()) {
            start.findViewById(R.id.button_coupons_continue).performClick();
        }
        options = next(start, PWEPaymentOptionActivity.class).get();
        GridView ways = options.findViewById(R.id.list_payment_option);
        for (int i = 0; i < ways.getCount(); i++) {
            // Matches on unique_code, such as "debit_card", and stops at the first match.
            if (((PayMethodCommonListModel) ways.getItemAtPosition(i)).unique_code.equals(uniqueCode)) {
                // A null view still reaches the grid's item click listener with position i.
                ways.performItemClick(null, i, i);
                ActivityController<T> controller = next(options, screen);
                opened = controller;
                return controller.get();
            }
        }
        throw new AssertionError(uniqueCode + " is not offered");
    }

    /** Measures and lays out the screen's window once more, as a device does after each change. */
    protected static void layOut(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** Lays a list out and returns the row at that position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Hands each screen's result to the one below it, down to the start; returns the start's result. */
    protected Intent resultToMerchant(Activity... screens) {
        // For example, resultToMerchant(card, page) builds start, options, card, page and hands
        // page to card, card to options, then options to start. Going from the top down matters,
        // because a parent may set its own result when it receives its child's, and the next step
        // hands that result on.
        Activity[] chain = new Activity[screens.length + 2];
        chain[0] = start;
        chain[1] = options;
        System.arraycopy(screens, 0, chain, 2, screens.length);
        for (int i = chain.length - 1; i > 0; i--) {
            returnResult(chain[i], chain[i - 1]);
        }
        // Null if the start set no result.
        return shadowOf(start).getResultIntent();
    }

    /**
     * Hands the screens' results down to the merchant, checks the merchant's result code and
     * result, and returns its payment_response.
     */
    protected JSONObject merchantGets(int resultCode, String result, Activity... screens) throws Exception {
        Intent intent = resultToMerchant(screens);
        assertEquals(resultCode, shadowOf(start).getResultCode());
        assertEquals(result, intent.getStringExtra("result"));
        return new JSONObject(intent.getStringExtra("payment_response"));
    }

    /** Opens the screen that the activity started last, with the intent it gave. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // Reads the intent that the screen passed to startActivityForResult; if nothing was
        // started this is null and the call fails.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        // Names the screen that was started instead, for example when the flow went elsewhere.
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        // The new screen gets the same intent, with all its extras.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    protected static void returnResult(Activity child, Activity parent) {
        // With the child's own intent, Robolectric can match the parent's request, so
        // onActivityResult gets that request code along with the child's result code and data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * The page that the web view was given, as it reads it: base64 data is decoded; other data is
     * the text of a data URL, which ends at a '#'.
     */
    protected static String loadedPage(WebView webView) {
        ShadowWebView.LoadData load = shadowOf(webView).getLastLoadData();
        // For example, non-base64 data "<form>…</form>#x" yields "<form>…</form>". The MIME
        // decoder accepts line breaks in base64.
        return load.encoding.equals("base64") ? new String(Base64.getMimeDecoder().decode(load.data), StandardCharsets.UTF_8)
                : load.data.split("#")[0];
    }

    /** The hidden fields of the form that the payment page loads. */
    protected static Map<String, String> formFields(String html) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Matches only name='…' followed by a single space and value='…', in single quotes; other
        // quoting or attribute order is not picked up.
        Matcher input = Pattern.compile("name\\s*=\\s*'([^']*)' value='([^']*)'").matcher(html);
        while (input.find()) {
            // &amp; is decoded last, so "&amp;lt;" becomes "&lt;", not "<". A repeated name keeps
            // its first position but takes its last value.
            fields.put(input.group(1), input.group(2).replace("&#39;", "'").replace("&quot;", "\"")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        return fields;
    }

    /**
     * The payment page's part: posts the form that the page loaded to the gateway and hands its
     * answer to the page's PwePayStatus interface. Returns the posted fields.
     */
    protected Map<String, String> playPaymentPage(PWEProcessPaymentActivity page) throws Exception {
        WebView webView = page.findViewById(R.id.webview_process_payment);
        Map<String, String> fields = formFields(loadedPage(webView));
        // The gateway's reply is the text later passed to onResponse.
        String answer = post(baseUrl + "/webservice/submitInitiatePayment", fields);
        // The post lands on the gateway's page, and that page reports.
        webView.loadUrl(baseUrl + "/webservice/submitInitiatePayment");
        // Finds the interface by the name the page registered and calls its onResponse(String) by
        // reflection, as the page's script would.
        Object bridge = shadowOf(webView).getJavascriptInterface("PwePayStatus");
        bridge.getClass().getMethod("onResponse", String.class).invoke(bridge, answer);
        // Idles so work posted by onResponse, such as finishing with a result, runs before the
        // caller hands results down.
        shadowOf(Looper.getMainLooper()).idle();
        return fields;
    }
}
