/*
 * Runs a background price check for every SKU on a watch list kept in the default
 * SharedPreferences. doWork reads the list on one thread, and jsonParse starts one thread per SKU.
 * Each of those threads downloads the store's product page with Jsoup, reads the price from a
 * hidden input, and compares it with the SKU's stored history and alert threshold. Notifications
 * are built on the main thread once Picasso loads or fails to load the item image; each pending
 * Target stays in the static loadingTargets set until its callback runs. A scan that reads a
 * nonzero price ends by writing it into the SKU's history through saveArrayList, and getArrayList
 * reads that history back on the next run.
 */
package com.dalvatia.amazonscanner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MyWorker extends Worker {

    /**
     * Large icon for the notification being built. Each Picasso callback sets it and reads it back
     * straight away on the main thread, so callbacks for different SKUs, which run one after
     * another there, do not pick up each other's bitmap. After a failed load it is null, and the
     * notification then has no large icon.
     */
    static Bitmap bitmapImage;

    /**
     * Picasso holds a Target only weakly, so each one is kept here until its callback runs: a
     * garbage collection while the image loads would otherwise drop the notification.
     */
    static final Set<Target> loadingTargets = new HashSet<>();

    /**
     * Adds the target to loadingTargets and returns it unchanged, so the call can wrap the
     * argument of into(). It is only called from runnables posted to the main looper, and the
     * callbacks that remove entries also run there, so the plain HashSet is used from a single
     * thread.
     */
    static Target hold(Target target) {
        loadingTargets.add(target);
        return target;
    }

    /**
     * WorkManager's default factory creates the worker through this two-argument constructor.
     * Nothing else is set up here, and watchListArray keeps its empty list until the reader thread
     * replaces it.
     */
    public MyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);


    }
    /**
     * The reader thread in doWork replaces this with the stored watch list, or with null when no
     * list has been saved. The initial empty list is not read anywhere in this class.
     */
    ArrayList<String> watchListArray=new ArrayList<>();

    @NonNull
    @Override
    public Result doWork() {


        // The reader thread fills this with the thread that each jsonParse call starts. The worker
        // thread reads the list only after reader.join(), which makes the reader's additions
        // visible, so the unsynchronized list needs no lock.
        final ArrayList<Thread> scans = new ArrayList<>();
        // The watch list is read and the scans are started on a separate thread, and doWork waits
        // for that thread below.
        Thread reader = new Thread(new Runnable(){
            public void run(){
                System.out.println("Job Started MAeeeeeeen : ...... ");

                // A null result means the key watchListSKU was never saved. The run then starts no
                // scans and still reports success.
                watchListArray = getArrayList(getApplicationContext(), "watchListSKU");
                if(watchListArray!=null) {
                    for (int j = 0; j < watchListArray.size();j++){
                        // The loop index becomes the SKU's notification ID and PendingIntent
                        // request code, so one SKU's notifications replace one another while
                        // different SKUs' stay apart. For example, a list of three SKUs uses
                        // indices 0, 1 and 2.
                        scans.add(jsonParse(getApplicationContext(), watchListArray.get(j), j));
                    }
                }

            }
        });
        reader.start();

        // The run is reported finished only once every SKU's page is read and its history saved,
        // so WorkManager keeps the process for the whole scan.
        try {
            // The reader must be joined first: scans is complete only once the reader has stopped
            // adding to it, so iterating earlier could miss threads or fail with a concurrent
            // modification.
            reader.join();
            for (Thread scan : scans) {
                scan.join();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait and the run is reported as failed. Scan threads that were
            // already started are not stopped and keep running.
            return Result.failure();
        }
        // Success is returned whatever each scan did. A failed download or an unreadable price
        // ends that thread quietly and does not change the Result.
        return Result.success();
    }



    /**
     * Fetches one SKU's page on its own thread and reads the price. It compares the price with the
     * last two stored entries and the stored threshold, posts any notifications on the main
     * thread, then records the price in the history. The index i is the SKU's position in the
     * watch list. The started thread is returned so that the run can wait for it.
     */
    static Thread jsonParse(final Context context, final String sku, final int i) {

        // Everything below runs on this new thread. The nested try blocks catch any exception
        // raised while reading the price or deciding on notifications, so a failure for one SKU
        // only logs and ends that SKU's own thread.
        Thread scan = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Document document;
                    // Stays "0" when neither price input is found. itemPrice is then zero, and the
                    // scan ends before any notification or history write.
                    String priceStr = "0";
                    try {
                        // The store base URL comes from the storeURL preference, with a default
                        // store address when it is unset. The product page is the base plus /dp/
                        // plus the SKU.
                        String storeURL = PreferenceManager.getDefaultSharedPreferences(context).getString("storeURL", "https://www.amazon.com");
                        // Jsoup waits up to 20 seconds for the page. maxBodySize(0) removes the
                        // body size limit, so a large page is not cut off before the price input.
                        // Any connection or HTTP error is caught just below.
                        document = Jsoup.connect(storeURL + "/dp/" + sku)
                                .timeout(20 * 1000)
                                .userAgent("Mozilla/5.0")
                                .header("Accept", "text/html")
                                .header("Accept-Encoding", "gzip,deflate")
                                .header("Accept-Language", "it-IT,en;q=0.8,en-US;q=0.6,de;q=0.4,it;q=0.2,es;q=0.2")
                                .header("Connection", "keep-alive")
                                .ignoreContentType(true)
                                .maxBodySize(0)
                                .get();
                    } catch (Exception e22) {
                        System.out.println("e22 Response: ******* ------ " + e22);
                        // A failed fetch returns before the history is touched, so this SKU gets
                        // no entry for the day from this run.
                        return;
                    }

                    try {

                        try {
                            System.out.println("priceStr Response: ******* ------ " + document.attributes());
                            // The price is read from the value attribute of a hidden input. If no
                            // element matches, get(0) throws and the catch tries the second input
                            // id instead.
                            Elements priceInputs = document.select("input[id=twister-plus-price-data-price]");
                            System.out.println("priceStr Response: ******* ------ " + priceInputs);
                            priceStr = priceInputs.get(0).attr("value");
                            // Removing the dollar sign and the thousands separators leaves text
                            // that Double.parseDouble accepts: "$1,299.99" becomes "1299.99". A
                            // missing value attribute gives an empty string, which fails to parse
                            // later and ends the scan at the zero check.
                            priceStr=priceStr.replace("$","");
                            priceStr=priceStr.replace(",","");
                        } catch (Exception ex1) {
                            try {
                                // Fallback input. If it is missing too, priceStr keeps its initial
                                // "0" and the scan stops at the zero-price check.
                                Elements priceInputs = document.select("input[id=attach-base-product-price]");
                                priceStr = priceInputs.get(0).attr("value");
                                priceStr=priceStr.replace("$","");
                                priceStr=priceStr.replace(",","");
                                System.out.println("priceStr Response e: ******* ------ " + priceStr+ ex1);
                            } catch (Exception ex) {
                                System.out.println("priceStr Response: ex ******* ------ " + ex);
                            }

                        }

                        System.out.println("priceStr myjobservice: ...... "+priceStr);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // The name and image URL are stored per SKU by other code. The URL is loaded
                        // as a Uri: Picasso's load(String) throws on an empty path, while an empty Uri
                        // is reported as a failed load, so the notification is sent without a picture.
                        String itemName=prefs.getString("itemName"+sku, "");
                        final String itemImage=prefs.getString("itemImage"+sku, "");
                        System.out.println("name Response: ******* ------ " + itemName);
                        System.out.println("image price Response: ******* ------ " + itemImage);

                        // The SKU itself is the key of its price history. A null result means no
                        // history has been saved yet, which is the case until a scan of this SKU
                        // first reaches the save step.
                        ArrayList<String> priceArray = getArrayList(context, sku);


                        String lastPriceDateStr= "";
                        // lastPrice and previousPrice stay 0.0 when there is no entry or its price
                        // does not parse, and several notification tests below treat 0.0 as no
                        // known price.
                        Double lastPrice=0.0;
                        if(priceArray!=null) {
                            // entries are stored as "dd/MM/yyyy,price"
                            String lastEntry = priceArray.get(priceArray.size() - 1);
                            // The first ten characters are the date part; a dd/MM/yyyy string is
                            // exactly ten characters long, and Math.min stops a shorter entry from
                            // throwing. An empty stored list makes get(size - 1) throw, and the
                            // outer catch then ends the scan without saving.
                            lastPriceDateStr=lastEntry.substring(0, Math.min(lastEntry.length(), 10));
                            // The text after the last comma is the price: an entry made of a date
                            // followed by ",19.99" yields "19.99".
                            String lastPriceStr=lastEntry.substring(lastEntry.lastIndexOf(",")+1);
                            try{
                                // If the last price does not parse, lastPrice stays 0.0. Both drop
                                // tests below are then false, since no positive price is below
                                // zero.
                                lastPrice = Double.parseDouble(lastPriceStr);
                            }catch (NumberFormatException e){

                            }
                        }



                        String previousPriceDateStr= "";

                        // Stays 0.0 when there are fewer than two entries. The increase test then
                        // depends on its second clause, and the drop tests on itemPrice <
                        // lastPrice.
                        Double previousPrice=0.0;
                        if(priceArray!=null) {
                            if(priceArray.size()>1) {
                                // Here previousPriceDateStr holds the whole second-to-last entry,
                                // not only its date; only the price after its last comma is used.
                                previousPriceDateStr = priceArray.get(priceArray.size() - 2);
                                String previousPriceStr = previousPriceDateStr.substring(previousPriceDateStr.lastIndexOf(",") + 1);
                                try {
                                    previousPrice = Double.parseDouble(previousPriceStr);
                                } catch (NumberFormatException e) {

                                }
                            }

                        }



                        // Stays 0.0 if the stored threshold is not a number. No positive price is
                        // then at or below it, so the alert branch cannot fire.
                        Double previousAlertPrice= 0.0;

                        Double itemPrice=0.0;
                        try{
                            itemPrice = Double.parseDouble(priceStr);
                        }catch (NumberFormatException e){

                        }

                        // A zero price means no price was read, or the page showed zero. The scan
                        // ends here with no notification and no history entry.
                        if(itemPrice==0.0){
                            return;
                        }
                        //------------------------PRICE ALERT--------------------------------

                        Double alertPrice=Math.floor(itemPrice - (itemPrice * 0.05));
                        // The default threshold is 5% below the current price, rounded down: 19.99
                        // gives floor(18.9905) = 18.0, and 100 gives 95.0. Writing back the value
                        // just read stores the default only the first time. A threshold saved
                        // earlier, by a previous scan or by other code, is kept as it is.
                        String textViewAlertPrice = prefs.getString("AlertPrice"+sku, Double.toString(alertPrice));
                        prefs.edit().putString("AlertPrice"+sku, textViewAlertPrice).apply();
                        try{
                            previousAlertPrice = Double.parseDouble(textViewAlertPrice);
                        }catch (NumberFormatException e){

                        }



                        // Sending Notification------------------------------------------------------------------------
                        if(priceArray!=null) {
                            // The arrow preference changes only when history exists and the price
                            // has moved more than 0.1 from the last entry. For example, with a
                            // last price of 20.00, a new price of 19.95 leaves the stored arrow as
                            // it was, while 19.80 sets the down arrow.
                            if (itemPrice+0.1 < lastPrice){
                                prefs.edit().putString("PriceUpDownIcon"+sku, "PriceDownArrow").apply();
                            }else if(itemPrice>lastPrice+0.1){
                                prefs.edit().putString("PriceUpDownIcon"+sku, "PriceUpArrow").apply();
                            }
                        }

                        // price text shown in the notifications
                        final String priceText = priceStr;

                        // Each notification type has its own switch per SKU, and a missing switch
                        // counts as on. A price between the last two entries is compared with the
                        // last one only, so an increase and a drop are never both sent.
                        boolean increasedPriceNotificationSwitch=prefs.getBoolean("IncreasedPriceNotificationSwitch"+sku, true);
                        // With no history both lastPrice and previousPrice are 0.0, so neither
                        // clause holds and a SKU's first scan never reports an increase. Previous
                        // 10, last 12, now 12 passes the first clause. Previous 0.0, last 12, now
                        // 13 passes the second.
                        if(increasedPriceNotificationSwitch){
                            //Notification Switch is ON
                            if((previousPrice!=0.0&&itemPrice>previousPrice&&itemPrice>=lastPrice)||(lastPrice!=0.0&&itemPrice>lastPrice)){
                                //send notification Price Increased------------------------------------------------------------------------------
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // Picasso's into(Target) has to be called on the main thread, so
                                // the load is wrapped in a runnable and posted to the main looper.
                                // This worker thread does not wait for the image or the
                                // notification, so doWork can report success before the
                                // notification appears.
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Picasso loads the image asynchronously and then calls
                                        // onBitmapLoaded or onBitmapFailed on the main thread.
                                        // Both callbacks build the same notification; they differ
                                        // only in the large icon and the intent flags.
                                        Picasso.get()
                                                .load(Uri.parse(itemImage))
                                                .into(hold(new Target() {
                                                    @Override
                                                    public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from){
                                                        // Releases the hold taken by hold() now that the
                                                        // load has finished. A target whose load never
                                                        // completes stays in the set.
                                                        loadingTargets.remove(this);
                                                        bitmapImage = bitmap;
                                                        Intent intent = new Intent(context, ItemPage.class);
                                                        intent.putExtra("SelectedItemPageSKU",sku);
                                                        // setFlags replaces any earlier flags. Tapping the
                                                        // notification starts ItemPage in a new task after
                                                        // clearing the existing task, so ItemPage becomes
                                                        // its root.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        // Request code i with FLAG_UPDATE_CURRENT makes a
                                                        // later notification for the same SKU reuse this
                                                        // PendingIntent with the new extras instead of
                                                        // creating another.
                                                        PendingIntent pi = PendingIntent.getActivity(context, i,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                                        // The channel ID is per SKU and must match the
                                                        // channel created below. Android versions before O
                                                        // ignore it.
                                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID"+sku);
                                                        // Both branches set the same fields except the
                                                        // priority. On O and later the channel's importance
                                                        // decides how the notification is shown, while older
                                                        // versions use the builder's priority.
                                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                            builder.setContentIntent(pi);
                                                            builder.setAutoCancel(true);
                                                            builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                            builder.setSmallIcon(R.drawable.amazonlogo);
                                                            builder.setLargeIcon(bitmapImage);
                                                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                                            builder.setContentTitle(itemName);
                                                            builder.setContentText("Price Increased to $"+priceText);

                                                        }
                                                        else {
                                                            builder.setContentIntent(pi);
                                                            builder.setAutoCancel(true);
                                                            builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                            builder.setSmallIcon(R.drawable.amazonlogo);
                                                            builder.setLargeIcon(bitmapImage);
                                                            builder.setPriority(Notification.PRIORITY_MAX);
                                                            builder.setContentTitle(itemName);
                                                            builder.setContentText("Price Increased to $"+priceText);
                                                        }

                                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            int importance = NotificationManager.IMPORTANCE_HIGH;
                                                            // A channel is created for the SKU on every post,
                                                            // and creating one whose ID already exists adds no
                                                            // second channel. It has to be created before
                                                            // notify, because on O and later a notification
                                                            // posted to a channel that does not exist is not
                                                            // shown.
                                                            NotificationChannel notificationChannel = new NotificationChannel("CH_ID"+sku, "Barcode Scanner Notify", importance);
                                                            notificationChannel.setDescription("Barcode Scanner for Amazon Price Alert Notification");
                                                            notificationChannel.enableLights(true);
                                                            notificationChannel.enableVibration(false);
                                                            notificationManager.createNotificationChannel(notificationChannel);
                                                        }
                                                        // Because the ID is the SKU's index, this
                                                        // notification replaces any earlier one for the same
                                                        // SKU, including one of another type from a previous
                                                        // run.
                                                        notificationManager.notify(i,builder.build());
                                                    }
                                                    @Override
                                                    public void onBitmapFailed (Exception e, Drawable errorDrawable){
                                                        loadingTargets.remove(this);
                                                        // A failed load, which includes an empty image URL,
                                                        // clears the shared bitmap. The notification is then
                                                        // posted without a large icon instead of with
                                                        // another SKU's picture.
                                                        bitmapImage = null;
                                                        Intent intent = new Intent(context, ItemPage.class);
                                                        intent.putExtra("SelectedItemPageSKU",sku);
                                                        // Unlike the loaded case, the flags are added and
                                                        // use CLEAR_TOP instead of CLEAR_TASK. Any
                                                        // activities above an existing ItemPage in its task
                                                        // are finished, and the rest of that task is kept.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        PendingIntent pi = PendingIntent.getActivity(context, i,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID"+sku);
                                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                            builder.setContentIntent(pi);
                                                            builder.setAutoCancel(true);
                                                            builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                            builder.setSmallIcon(R.drawable.amazonlogo);
                                                            builder.setLargeIcon(bitmapImage);
                                                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                                            builder.setContentTitle(itemName);
                                                            builder.setContentText("Price Increased to $"+priceText);

                                                        }
                                                        else {
                                                            builder.setContentIntent(pi);
                                                            builder.setAutoCancel(true);
                                                            builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                            builder.setSmallIcon(R.drawable.amazonlogo);
                                                            builder.setLargeIcon(bitmapImage);
                                                            builder.setPriority(Notification.PRIORITY_MAX);
                                                            builder.setContentTitle(itemName);
                                                            builder.setContentText("Price Increased to $"+priceText);
                                                        }

                                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            int importance = NotificationManager.IMPORTANCE_HIGH;
                                                            NotificationChannel notificationChannel = new NotificationChannel("CH_ID"+sku, "Barcode Scanner Notify", importance);
                                                            notificationChannel.setDescription("Barcode Scanner for Amazon Price Alert Notification");
                                                            notificationChannel.enableLights(true);
                                                            notificationChannel.enableVibration(false);
                                                            notificationManager.createNotificationChannel(notificationChannel);
                                                        }
                                                        notificationManager.notify(i,builder.build());
                                                    }
                                                    // Nothing is shown while the image loads, and the
                                                    // target stays held until one of the two other
                                                    // callbacks runs.
                                                    @Override
                                                    public void onPrepareLoad (Drawable placeHolderDrawable){

                                                    }
                                                }));

                                    }
                                };
                                // Posting returns at once. This thread goes on to the other checks
                                // and the history write while the image loads.
                                mainHandler.post(myRunnable);
                            }
                        }

                        // Each switch is read with true as its default, from a key made of the
                        // notification kind plus the SKU.
                        boolean reducedPriceNotificationSwitch=prefs.getBoolean("ReducedPriceNotificationSwitch"+sku, true);
                        if(reducedPriceNotificationSwitch){
                            //Notification Switch is ON
                            if(itemPrice>previousAlertPrice){
                                // The outer test limits this notice to prices still above the
                                // alert threshold; at or below the threshold the alert branch
                                // handles the drop, so the two never fire in the same scan. With
                                // threshold 18.0 and last price 20.00, a new price of 19.00 sends
                                // this notice, while 17.50 goes to the alert branch.
                                if((itemPrice<previousPrice&&itemPrice<=lastPrice)||(itemPrice<lastPrice)){
                                    //send notification Price Reduced------------------------------------------------------------------------------
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    // Same flow as the increase notice: the image load and the
                                    // notification are posted to the main thread, and only the
                                    // text differs.
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Picasso.get()
                                                    .load(Uri.parse(itemImage))
                                                    .into(hold(new Target() {
                                                        @Override
                                                        public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from){
                                                            loadingTargets.remove(this);
                                                            // The same shared-bitmap handoff as in the increase
                                                            // notice: it is set and used within this callback on
                                                            // the main thread.
                                                            bitmapImage = bitmap;
                                                            Intent intent = new Intent(context, ItemPage.class);
                                                            intent.putExtra("SelectedItemPageSKU",sku);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            PendingIntent pi = PendingIntent.getActivity(context, i,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID"+sku);
                                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                                builder.setContentIntent(pi);
                                                                builder.setAutoCancel(true);
                                                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                                builder.setSmallIcon(R.drawable.amazonlogo);
                                                                builder.setLargeIcon(bitmapImage);
                                                                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                                                builder.setContentTitle(itemName);
                                                                builder.setContentText("Price Reduced to $"+priceText);

                                                            }
                                                            else {
                                                                builder.setContentIntent(pi);
                                                                builder.setAutoCancel(true);
                                                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                                builder.setSmallIcon(R.drawable.amazonlogo);
                                                                builder.setLargeIcon(bitmapImage);
                                                                builder.setPriority(Notification.PRIORITY_MAX);
                                                                builder.setContentTitle(itemName);
                                                                builder.setContentText("Price Reduced to $"+priceText);
                                                            }

                                                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                                                NotificationChannel notificationChannel = new NotificationChannel("CH_ID"+sku, "Barcode Scanner Notify", importance);
                                                                notificationChannel.setDescription("Barcode Scanner for Amazon Price Alert Notification");
                                                                notificationChannel.enableLights(true);
                                                                notificationChannel.enableVibration(false);
                                                                notificationManager.createNotificationChannel(notificationChannel);
                                                            }
                                                            // Same ID as the other notice types for this SKU, so
                                                            // whichever was posted last is the one shown.
                                                            notificationManager.notify(i,builder.build());
                                                        }
                                                        @Override
                                                        public void onBitmapFailed (Exception e, Drawable errorDrawable){
                                                            loadingTargets.remove(this);
                                                            // The reduced notice also goes out without an image
                                                            // when the load fails, so a missing picture never
                                                            // suppresses it.
                                                            bitmapImage = null;
                                                            Intent intent = new Intent(context, ItemPage.class);
                                                            intent.putExtra("SelectedItemPageSKU",sku);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            PendingIntent pi = PendingIntent.getActivity(context, i,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID"+sku);
                                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                                builder.setContentIntent(pi);
                                                                builder.setAutoCancel(true);
                                                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                                builder.setSmallIcon(R.drawable.amazonlogo);
                                                                builder.setLargeIcon(bitmapImage);
                                                                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                                                builder.setContentTitle(itemName);
                                                                builder.setContentText("Price Reduced to $"+priceText);

                                                            }
                                                            else {
                                                                builder.setContentIntent(pi);
                                                                builder.setAutoCancel(true);
                                                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                                builder.setSmallIcon(R.drawable.amazonlogo);
                                                                builder.setLargeIcon(bitmapImage);
                                                                builder.setPriority(Notification.PRIORITY_MAX);
                                                                builder.setContentTitle(itemName);
                                                                builder.setContentText("Price Reduced to $"+priceText);
                                                            }

                                                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                                                NotificationChannel notificationChannel = new NotificationChannel("CH_ID"+sku, "Barcode Scanner Notify", importance);
                                                                notificationChannel.setDescription("Barcode Scanner for Amazon Price Alert Notification");
                                                                notificationChannel.enableLights(true);
                                                                notificationChannel.enableVibration(false);
                                                                notificationManager.createNotificationChannel(notificationChannel);
                                                            }
                                                            notificationManager.notify(i,builder.build());
                                                        }
                                                        @Override
                                                        public void onPrepareLoad (Drawable placeHolderDrawable){

                                                        }
                                                    }));

                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            }
                        }

                        // The alert switch is separate from the reduced switch, so threshold
                        // alerts can stay on while reduced notices are turned off.
                        boolean alertNotificationSwitch=prefs.getBoolean("AlertNotificationSwitch"+sku, true);
                        if(alertNotificationSwitch){
                            //Notification Switch is ON
                            if(itemPrice<=previousAlertPrice){
                                // This is the same drop test as the reduced notice, so reaching
                                // the threshold alone sends nothing. The price must also be below
                                // the last stored entry, or below the previous one and not above
                                // the last.
                                if((itemPrice<previousPrice&&itemPrice<=lastPrice)||(itemPrice<lastPrice)){
                                    //send notification Price Reduced------------------------------------------------------------------------------
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    // Posted the same way as the other notices; the text marks it
                                    // as a threshold alert.
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Picasso.get()
                                                    .load(Uri.parse(itemImage))
                                                    .into(hold(new Target() {
                                                        @Override
                                                        public void onBitmapLoaded (final Bitmap bitmap, Picasso.LoadedFrom from){
                                                            loadingTargets.remove(this);
                                                            // The bitmap is set and then read inside this
                                                            // callback, as in the other notices.
                                                            bitmapImage = bitmap;
                                                            Intent intent = new Intent(context, ItemPage.class);
                                                            intent.putExtra("SelectedItemPageSKU",sku);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            PendingIntent pi = PendingIntent.getActivity(context, i,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID"+sku);
                                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                                builder.setContentIntent(pi);
                                                                builder.setAutoCancel(true);
                                                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                                builder.setSmallIcon(R.drawable.amazonlogo);
                                                                builder.setLargeIcon(bitmapImage);
                                                                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                                                builder.setContentTitle(itemName);
                                                                builder.setContentText("Price Alert! Price Reduced to $"+priceText);

                                                            }
                                                            else {
                                                                builder.setContentIntent(pi);
                                                                builder.setAutoCancel(true);
                                                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                                builder.setSmallIcon(R.drawable.amazonlogo);
                                                                builder.setLargeIcon(bitmapImage);
                                                                builder.setPriority(Notification.PRIORITY_MAX);
                                                                builder.setContentTitle(itemName);
                                                                builder.setContentText("Price Alert! Price Reduced to $"+priceText);
                                                            }

                                                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                                                NotificationChannel notificationChannel = new NotificationChannel("CH_ID"+sku, "Barcode Scanner Notify", importance);
                                                                notificationChannel.setDescription("Barcode Scanner for Amazon Price Alert Notification");
                                                                notificationChannel.enableLights(true);
                                                                notificationChannel.enableVibration(false);
                                                                notificationManager.createNotificationChannel(notificationChannel);
                                                            }
                                                            // Uses the SKU's index as its ID like the other two
                                                            // kinds, so it replaces any increase or reduced
                                                            // notice still shown for this SKU.
                                                            notificationManager.notify(i,builder.build());
                                                        }
                                                        @Override
                                                        public void onBitmapFailed (Exception e, Drawable errorDrawable){
                                                            loadingTargets.remove(this);
                                                            // The alert notice goes out without a large icon
                                                            // when the image cannot be loaded.
                                                            bitmapImage = null;
                                                            Intent intent = new Intent(context, ItemPage.class);
                                                            intent.putExtra("SelectedItemPageSKU",sku);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            PendingIntent pi = PendingIntent.getActivity(context, i,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CH_ID"+sku);
                                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                                builder.setContentIntent(pi);
                                                                builder.setAutoCancel(true);
                                                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                                builder.setSmallIcon(R.drawable.amazonlogo);
                                                                builder.setLargeIcon(bitmapImage);
                                                                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                                                builder.setContentTitle(itemName);
                                                                builder.setContentText("Price Alert! Price Reduced to $"+priceText);

                                                            }
                                                            else {
                                                                builder.setContentIntent(pi);
                                                                builder.setAutoCancel(true);
                                                                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                                                                builder.setSmallIcon(R.drawable.amazonlogo);
                                                                builder.setLargeIcon(bitmapImage);
                                                                builder.setPriority(Notification.PRIORITY_MAX);
                                                                builder.setContentTitle(itemName);
                                                                builder.setContentText("Price Alert! Price Reduced to $"+priceText);
                                                            }

                                                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                                                NotificationChannel notificationChannel = new NotificationChannel("CH_ID"+sku, "Barcode Scanner Notify", importance);
                                                                notificationChannel.setDescription("Barcode Scanner for Amazon Price Alert Notification");
                                                                notificationChannel.enableLights(true);
                                                                notificationChannel.enableVibration(false);
                                                                notificationManager.createNotificationChannel(notificationChannel);
                                                            }
                                                            notificationManager.notify(i,builder.build());
                                                        }
                                                        @Override
                                                        public void onPrepareLoad (Drawable placeHolderDrawable){

                                                        }
                                                    }));

                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            }
                        }


                        //---------------------------------------Storing Price to the Arraylist--------------------------


                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
                        // The date is formatted with the device's default locale and time zone, so
                        // a new history entry starts when the local day changes.
                        String currentDateandTime = sdf.format(new Date());
                        // When the last entry is from today, its price is overwritten instead of
                        // adding a second entry, so the history keeps one price per day, namely
                        // the latest one read. With no history the date test is false as well,
                        // because lastPriceDateStr was never set from an entry.
                        if((priceArray!=null)&(lastPriceDateStr.equals(currentDateandTime)))
                        {

                            System.out.println("itemPrice Response: ******* ------ " + priceStr);
                            // The saved price is the cleaned text, not itemPrice, so "1299.99" is
                            // stored exactly as it was read.
                            priceArray.set(priceArray.size()-1,currentDateandTime+","+priceStr);
                            saveArrayList(context,priceArray,sku);
                            // Each save path ends with return, so only one of the three saves runs
                            // in a scan.
                            return;
                        }



                        // First price is added to the array list
                        if(priceArray==null){
                            // First scan of a SKU that reads a price: a new one-entry list is
                            // saved under the SKU key.
                            System.out.println("itemPrice Response: ******* ------ " + priceStr);
                            ArrayList<String> newPriceArray=new ArrayList<>();
                            newPriceArray.add(currentDateandTime+","+priceStr);
                            saveArrayList(context,newPriceArray,sku);
                            return;
                        }

                        // price is being added daily to history

                        System.out.println("itemPrice Response: ******* ------ " + priceStr);

                        // A new day appends an entry. Nothing here removes old entries, so the
                        // list grows by one entry for each day with a reading.
                        priceArray.add(currentDateandTime+","+priceStr);
                        saveArrayList(context,priceArray,sku);
                        return;



                    } catch (Exception e11) {
                        // An exception while reading or comparing ends this SKU's scan after
                        // logging, for example an empty stored history. Notifications already
                        // posted to the main thread still go out.
                        e11.printStackTrace();
                        System.out.println("e11 Response: ******* ------ " + e11);
                    }
                } catch (Exception e33) {
                    // Outer catch. It also covers the fetch block, although that block returns on
                    // its own errors.
                    e33.printStackTrace();
                    System.out.println("e33 Response: ******* ------ " + e33);
                }

            }
        });
        scan.start();
        return scan;
    }


    /**
     * Serializes the list to JSON with Gson and stores it under the given key. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so a later getArrayList
     * in this process sees the new list.
     */
    public static void saveArrayList(Context context, ArrayList<String> list, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * Reads back a list written by saveArrayList. A missing key gives a null string, which Gson
     * turns into null rather than an empty list, so callers must check for null. The TypeToken
     * makes the result a list of String.
     */
    public static ArrayList<String> getArrayList(Context context, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = prefs.getString(key,null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Nothing is done when WorkManager stops the work. Scan threads keep running, and doWork keeps
     * waiting for them unless its thread is interrupted.
     */
    @Override
    public void onStopped() {

    }



}
