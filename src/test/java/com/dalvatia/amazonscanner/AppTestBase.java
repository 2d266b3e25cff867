package com.dalvatia.amazonscanner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Starts what a device starts before the app (Picasso's and WorkManager's providers) and serves
 * store pages on this machine, under http://127.0.0.1:PORT/www.amazon.com/...
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    Application app;
    SharedPreferences prefs;
    HttpServer server;
    final Map<String, String> pages = new ConcurrentHashMap<>();
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    volatile long pageDelay;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dalvatia.amazonscanner.com.squareup.picasso");
        // a new Picasso for each test's process: one left from an earlier test keeps delayed messages
        // timed by that test's clock, which Robolectric resets, so its results would stop coming
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // a new WorkManager for each test's application; Robolectric's process is named apart from the package
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            try {
                Thread.sleep(pageDelay); // a slow network
            } catch (InterruptedException e) {
                return;
            }
            String page = pages.get(path);
            byte[] body = page == null ? "Not found".getBytes(UTF_8) : page.getBytes(UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String store() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/www.amazon.com";
    }

    /** Serves a product page; a null price leaves every price element out, a null image the image script. */
    void serveProduct(String sku, String name, String price, String image) {
        StringBuilder page = new StringBuilder("<html><body><span id=\"productTitle\">" + name + "</span>"
                + "<input id=\"ASIN\" value=\"" + sku + "\"><span class=\"a-icon-alt\">4.5 out of 5 stars</span>");
        if (price != null) {
            page.append("<input id=\"twister-plus-price-data-price\" value=\"$").append(price).append("\">");
        }
        if (image != null) {
            page.append("<script>var data = {'colorImages': { 'initial': [ {\"variant\":\"MAIN\",\"thumb\":\"")
                    .append(image).append("\"} ] },\n'colorToAsin': {}};</script>");
        }
        pages.put("/www.amazon.com/dp/" + sku, page.append("</body></html>").toString());
    }

    /**
     * Saves a watched item the way MainActivity does, with its price history entries "dd/MM/yyyy,price";
     * a null alert price or no entries leave those keys unset, as before a first check.
     */
    void saveItem(String sku, String name, String alertPrice, String... history) {
        ArrayList<String> watchList = MyWorker.getArrayList(app, "watchListSKU");
        if (watchList == null) {
            watchList = new ArrayList<>();
        }
        watchList.add(0, sku);
        MyWorker.saveArrayList(app, watchList, "watchListSKU");
        if (history.length > 0) {
            MyWorker.saveArrayList(app, new ArrayList<>(Arrays.asList(history)), sku);
        }
        if (alertPrice != null) {
            prefs.edit().putString("AlertPrice" + sku, alertPrice).apply();
        }
        prefs.edit().putString("itemName" + sku, name).putFloat("itemRating" + sku, 4.5f).putString("itemImage" + sku, "")
                .putString("itemAffiliateUrl" + sku, "https://www.amazon.com/dp/" + sku)
                .putString("itemAffiliateAddCartUrl" + sku, "https://www.amazon.com/gp/aws/cart/add.html?ASIN.1=" + sku + "&Quantity.1=1")
                .putString("PriceUpDownIcon" + sku, "NoIcon").apply();
    }

    ArrayList<String> history(String sku) {
        return MyWorker.getArrayList(app, sku);
    }

    /**
     * Runs the main looper until the condition holds, as the app's threads post their results to it;
     * the clock moves on too, for the libraries' delayed messages (Picasso batches its results).
     */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (i % 10 == 9) {
                System.gc(); // a device collects at any time: what is held only weakly goes
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Gives the app's threads time to do what they would still do, to see that they did not. */
    void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
