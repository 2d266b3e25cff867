package com.dalvatia.amazonscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ItemPageTest extends AppTestBase {

    @Test
    public void showsTheItemWritesItsSwitchesAndOpensItsAddresses() {
        saveItem("B0TEST0001", "Kettle", "37.0", "01/12/2026,39.99", "02/12/2026,41.50");
        Intent intent = new Intent(app, ItemPage.class).putExtra("SelectedItemPageSKU", "B0TEST0001");
        ItemPage page = Robolectric.buildActivity(ItemPage.class, intent).setup().get();

        assertEquals("Kettle", ((TextView) page.findViewById(R.id.itemPageName)).getText().toString());
        assertEquals("Alert Price: $37.0", ((TextView) page.findViewById(R.id.itemPageAlertPrice)).getText().toString());
        assertEquals("Price History:\n01/12/2026  $39.99\n02/12/2026  $41.50",
                ((TextView) page.findViewById(R.id.itemPagePriceHistory)).getText().toString());

        int[] switches = {R.id.increasedPriceSwitch, R.id.reducedPriceSwitch, R.id.alertSwitch};
        String[] keys = {"IncreasedPriceNotificationSwitch", "ReducedPriceNotificationSwitch", "AlertNotificationSwitch"};
        for (int i = 0; i < switches.length; i++) {
            Switch notificationSwitch = page.findViewById(switches[i]);
            assertTrue(notificationSwitch.isChecked());
            notificationSwitch.performClick();
            assertFalse(prefs.getBoolean(keys[i] + "B0TEST0001", true));
        }

        page.findViewById(R.id.openItem).performClick();
        assertEquals("https://www.amazon.com/dp/B0TEST0001", shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.addToCart).performClick();
        assertEquals("https://www.amazon.com/gp/aws/cart/add.html?ASIN.1=B0TEST0001&Quantity.1=1",
                shadowOf(page).getNextStartedActivity().getDataString());
    }
}
