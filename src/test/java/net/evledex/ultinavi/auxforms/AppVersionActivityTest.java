/*
 * Walks the edition screen through a free user's options against the WebService rule and a Play
 * Store billing service bound through Robolectric. It reads the features text, and a purchase is
 * confirmed and then cancelled. A restore finds nothing, and a promo code is checked for both
 * fields before it is redeemed. At the end the app is still on the Free edition and the screen is
 * back in its starting state. Each step waits on the visible texts, because prices and answers
 * arrive asynchronously.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;

import billing.PlayStoreBilling;

import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.classes.FeaturesLimits;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppVersionActivityTest {
    @Rule public WebService webService = new WebService();

    @Test
    public void limitsBuyRestoreAndPromoCodeLeaveTheFreeEdition() throws Exception {
        // The device key reaches the server with the app's first call (as the maps list sends it).
        WebService.call(EvledexHttpProtocolVerb.Login, true);

        // Any bind to the Play Store's billing service component is answered with the
        // PlayStoreBilling binder, so the screen's billing calls reach it in-process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new PlayStoreBilling());
        AppVersionActivity screen = Robolectric.buildActivity(AppVersionActivity.class).setup().get();
        // The screen is ready only once the product list and its prices have been loaded from
        // billing.
        waitFor(() -> texts(screen).contains("Upgrade to Silver") && subtitles(screen).contains("Price: €1.99"));

        tick(screen, "Current Edition: Free");
        assertEquals(FeaturesLimits.featuresTextForVersion(AppVersionType.Free), message());

        click(screen, "Upgrade to Gold");
        // The confirmation names the product and its price exactly as billing listed them.
        assertEquals("Are you sure you want to buy 'Upgrade to Gold' for €3.98?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> texts(screen).contains("purchase failed"));
        // The cancelled purchase shows a dialog message and also a "purchase failed" text on the
        // screen itself.
        assertEquals("Purchase cancelled", message());

        click(screen, "Restore my purchases");
        waitFor(() -> texts(screen).contains("no purchases found to restore"));

        click(screen, "Redeem a Promo Code");
        // Only the promo ID is filled at this point, so the next press must stop at the
        // fill-both-fields check.
        type(screen, "Promo ID", "SPRING");
        click(screen, "Upgrade to Gold");
        assertEquals("Please fill a PromoID and a PromoCode first", message());
        type(screen, "Promo ID/Promo Code", "X1");
        click(screen, "Upgrade to Gold");
        assertEquals("Are you sure you want to redeem the Promo Code 'X1' with ID 'SPRING'?", message());
        // Kept so that, once the redemption answer arrives, it can be checked that no newer dialog
        // replaced it.
        AlertDialog confirm = dialog();
        press(AlertDialog.BUTTON_POSITIVE);
        // The server answers upgradeFlag 0: no upgrade, no message.
        waitFor(() -> texts(screen).contains("Do not use a Promo Code") && subtitles(screen).contains("press to hide the promo code"));
        assertSame(confirm, dialog());
        assertEquals(AppVersionType.Free, sbNaviApplication.appVersion());
        // With no upgrade the screen falls back to its initial "Current Edition" row and subtitle.
        assertTrue(texts(screen).contains("Current Edition: Free") && subtitles(screen).contains("the current edition of your application"));
    }
}
