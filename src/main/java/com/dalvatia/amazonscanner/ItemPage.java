package com.dalvatia.amazonscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One watched item, chosen by the extra "SelectedItemPageSKU": its name, image, price history and
 * alert price, the three notification switches that MyWorker reads, and the saved item and
 * add-to-cart addresses.
 */
public class ItemPage extends AppCompatActivity {

    String sku;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_page);
        sku = getIntent().getStringExtra("SelectedItemPageSKU");
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        ((TextView) findViewById(R.id.itemPageName)).setText(prefs.getString("itemName" + sku, ""));
        Picasso.get().load(Uri.parse(prefs.getString("itemImage" + sku, ""))).placeholder(R.drawable.photo)
                .error(R.drawable.photo).into((ImageView) findViewById(R.id.itemPageImage));
        ((TextView) findViewById(R.id.itemPageAlertPrice)).setText("Alert Price: $" + prefs.getString("AlertPrice" + sku, ""));

        StringBuilder history = new StringBuilder("Price History:");
        ArrayList<String> priceArray = MyWorker.getArrayList(getApplicationContext(), sku);
        if (priceArray != null) {
            for (String entry : priceArray) {
                history.append("\n").append(entry.replace(",", "  $"));
            }
        }
        ((TextView) findViewById(R.id.itemPagePriceHistory)).setText(history);

        bindSwitch(R.id.increasedPriceSwitch, "IncreasedPriceNotificationSwitch" + sku);
        bindSwitch(R.id.reducedPriceSwitch, "ReducedPriceNotificationSwitch" + sku);
        bindSwitch(R.id.alertSwitch, "AlertNotificationSwitch" + sku);
        openOnClick(R.id.openItem, "itemAffiliateUrl" + sku);
        openOnClick(R.id.addToCart, "itemAffiliateAddCartUrl" + sku);
    }

    private void bindSwitch(int id, final String key) {
        Switch notificationSwitch = findViewById(id);
        notificationSwitch.setChecked(prefs.getBoolean(key, true));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    private void openOnClick(int id, final String key) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString(key, ""))));
            }
        });
    }
}
