/*
 * Tests deal browsing, sharing and buying on the home unit. Each test calls startWith, which
 * stores an app2 JSON with the listed units in CoreApi.createdApps and launches Demo, SplashScreen
 * and Template in turn, each from the intent the one before started. The After hook removes that
 * entry so no test sees another's app. The helpers chain the screens: page finds a deal's pager
 * page, openAgreement taps its button and checks the agreement, completeForm fills the user form,
 * and buyWithNewCard goes through a new client card. The tests cover the countdown and paging,
 * sharing by mail, buying with the stored voucher, buying only once, and spending the voucher on
 * the client card.
 */
package nl.obbetix.volvoniham;

import static nl.obbetix.volvoniham.ClientcardTest.pickPhoto;
import static nl.obbetix.volvoniham.ClientcardTest.tap;
import static nl.obbetix.volvoniham.ClientcardTest.textIn;
import static nl.obbetix.volvoniham.ClientcardTest.type;
import static nl.obbetix.volvoniham.ClientcardTest.waitForUnit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.PopupWindow;

import com.viewpagerindicator.CirclePageIndicator;

import java.time.Duration;
import java.util.concurrent.Callable;

import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.stub.CoreApi;
import nl.obbetix.units.clientcard.UAFragClientcard;
import nl.obbetix.units.clientcard.UAFragClientcardPreview;
import nl.obbetix.units.clientcard.UAFragClientcardRegistered;
import nl.obbetix.units.home.FragDealAgreement;
import nl.obbetix.units.home.FragDealUserForm;
import nl.obbetix.units.home.UAFragHome;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home unit's deals. Deals are bought only outside the demo build, so these run the enterprise
 * build with one instance (mcc998, app2), served here with the home unit first and the given units.
 */
@Config(qualifiers = "mcc998")
public class HomeTest extends AppTestBase {

    /** The end (epoch seconds) a test gives the second deal; 0 keeps the served one. */
    long holidayCheckEnd;

    /**
     * Each unit's position is its index among the arguments, so the first name given is the first
     * unit. A nonzero holidayCheckEnd is written only into the home unit's deal at index 1, so
     * home.json must hold at least two deals or getJSONObject(1) throws.
     */
    Template startWith(String... units) throws Exception {
        JSONObject app = CoreApi.app(server, "app2");
        JSONObject list = new JSONObject();
        for (int i = 0; i < units.length; i++) {
            JSONObject unit = server.readJson("units/" + units[i] + ".json").put("position", i);
            if (holidayCheckEnd > 0 && units[i].equals("home")) {
                unit.getJSONObject("content").getJSONArray("deals").getJSONObject(1).put("end", holidayCheckEnd);
            }
            list.put(units[i], unit);
        }
        // put replaces any app2 left in the map, so the app served is exactly the units named
        // here.
        CoreApi.createdApps.put("app2", app.put("units", list));
        Demo demo = launch(Demo.class, new Intent());
        // Each launch uses the intent the previous activity started, following the app's own start
        // order.
        Template t = launch(Template.class, nextStarted(launch(SplashScreen.class, nextStarted(demo))));
        waitForUnit(t, UAFragHome.class);
        // Home is current, but its deals load after it appears; this second lets the pager fill.
        settle(1000);
        return t;
    }

    @After
    public void dropTheApp() {
        CoreApi.createdApps.remove("app2");
    }

    /** The pager's page of this deal. */
    static View page(final Template t, final String name) {
        // A one-element array because the anonymous Callable can capture only final locals; it
        // carries the match out of waitFor.
        final View[] found = new View[1];
        waitFor("the page of " + name, new Callable<Boolean>() {
            public Boolean call() {
                ViewPager pager = (ViewPager) t.findViewById(R.id.dealPager);
                // Only the pager's current child views are searched, so waitFor retries until the
                // page is laid out; with two matches the last one wins.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (name.equals(textIn(pager.getChildAt(i), R.id.dealTitle))) {
                        found[0] = pager.getChildAt(i);
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The home page, Get this deal, and the agreement with the deal's terms. */
    FragDealAgreement openAgreement(Template t) {
        // Any page other than "Winter tyres" would fail the title and cost checks that follow.
        page(t, "Winter tyres").findViewById(R.id.doenDeal).performClick();
        settle(300);
        FragDealAgreement agreement = waitForUnit(t, FragDealAgreement.class);
        assertEquals("Winter tyres", text(t, R.id.deal_agreement_title));
        assertEquals("€299.00", text(t, R.id.deal_agreement_cost));
        return agreement;
    }

    /** The user form: name and e-mail typed, Complete. */
    static void completeForm(Template t, String email) {
        // The form opens asynchronously, so typing waits for the fragment.
        waitForUnit(t, FragDealUserForm.class);
        type(t, R.id.hdf_edit_firstname, "Mies");
        type(t, R.id.hdf_edit_lastname, "Bakker");
        type(t, R.id.hdf_edit_email, email);
        tap(t, R.id.hdf_btn_complete);
    }

    @Test
    public void dealsPagerCountsDownAndPages() throws Exception {
        // Epoch seconds, 120 from now, so the second deal ends inside the three simulated minutes
        // below.
        holidayCheckEnd = System.currentTimeMillis() / 1000 + 120;
        Template t = startWith("home", "clientcard");
        ViewPager pager = (ViewPager) t.findViewById(R.id.dealPager);
        assertEquals(2, pager.getAdapter().getCount());
        final View first = page(t, "Winter tyres");
        waitFor("the countdown", new Callable<Boolean>() {
            public Boolean call() {
                // The minutes field turns to two digits only after the countdown has ticked once.
                return textIn(first, R.id.doenDateMin).matches("\\d\\d");
            }
        });
        // Expected days: remaining milliseconds over 86,400,000 per day, modulo 365. For example,
        // 400 days left gives 400 % 365 = 35, shown as "35".
        long days = (4102444800000L - System.currentTimeMillis()) / 86400000L % 365;
        assertEquals(String.format("%02d", days), textIn(first, R.id.doenDateDay));
        assertEquals("days", textIn(first, R.id.dayTagTV));
        CirclePageIndicator indicator = (CirclePageIndicator) t.findViewById(R.id.dealPagerIndicator);
        // The indicator's fill is compared as an ARGB int.
        assertEquals(Color.parseColor("#FFE8A200"), indicator.getFillColor());
        first.findViewById(R.id.deal_arrow_right_wrapper).performClick();
        // The right arrow on the first page moves the pager to index 1.
        assertEquals(1, pager.getCurrentItem());
        // Mended: the deal that ends leaves the pager then (the timer took its end in seconds for
        // milliseconds), and leaving home stops the countdown of the pages left behind.
        View second = page(t, "Holiday check");
        // Advancing the main looper three minutes takes the clock past the 120-second end, after
        // which the page must be detached from the pager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(second.getParent());
        openAgreement(t);
        ((TextView) first.findViewById(R.id.doenDateMin)).setText("");
        // After leaving home for the agreement, the minutes field was blanked; two more simulated
        // minutes must leave it blank, so nothing is still writing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("", textIn(first, R.id.doenDateMin));
    }

    @Test
    public void dealIsSharedByEmail() throws Exception {
        Template t = startWith("home");
        page(t, "Winter tyres").findViewById(R.id.shareDeal).performClick();
        // Item 0 of the share dialog is the choice this test expects to start the mail intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent mail = nextStarted(t);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Winter tyres"));
        // The body must carry the share address of app2.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:18080/share/app2"));
    }

    @Test
    public void agreementAndUserFormBuyTheDeal() throws Exception {
        final Template t = startWith("home");
        // A known first name is set before the form opens, so the form treats the user as known.
        UserModel.getInstance(t).setFirstname("Mies");
        openAgreement(t);
        tap(t, R.id.deal_agreement_terms);
        // The terms open in a popup, found through the application's shadow as the latest popup
        // window.
        PopupWindow terms = shadowOf(t.getApplication()).getLatestPopupWindow();
        assertEquals("While stocks last. Fitting within a month of purchase.", textIn(terms.getContentView(), R.id.deal_terms));
        // The popup is closed before agreeing, so the next tap reaches the agreement screen.
        terms.getContentView().findViewById(R.id.deal_terms_ok_button).performClick();
        tap(t, R.id.deal_agree_button);
        // Mended: with the known first name filled in, the client code field was left open, and
        // typing in it locked every field.
        waitForUnit(t, FragDealUserForm.class);
        assertFalse(t.findViewById(R.id.hdf_edit_clientcode).isEnabled());
        // nanoTime gives each run its own address, so a registration from an earlier run cannot
        // clash.
        completeForm(t, "mies." + System.nanoTime() + "@example.com");
        waitFor("the deal bought and home again", new Callable<Boolean>() {
            public Boolean call() {
                // Both the return to home and the toast are needed; either alone can hold before
                // the purchase completes.
                return current(t) instanceof UAFragHome && "Thank you, the deal is yours".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Mended: registering for a deal lost the user uid, so the vouchers were asked for user "null". */
    @Test
    public void registeringForADealKeepsTheUserAndTheirVouchers() throws Exception {
        final Template t = startWith("home");
        openAgreement(t);
        tap(t, R.id.deal_agree_button);
        completeForm(t, "mies." + System.nanoTime() + "@example.com");
        waitFor("the bought deal among the stored vouchers", new Callable<Boolean>() {
            public Boolean call() {
                // Dealvouchers stay null until stored, so the null check must come first; exactly
                // one is expected.
                return UserVouchersAndDeals.getInstance(t).getDealVouchers() != null
                        && UserVouchersAndDeals.getInstance(t).getDealVouchers().length == 1;
            }
        });
        // The stored voucher must name the home deal that was bought.
        assertEquals("homedeal-tyres", UserVouchersAndDeals.getInstance(t).getDealVouchers()[0].getDeal_uid());
    }

    /** From home: the deal, the client card made on the way, and back home with the deal bought. */
    void buyWithNewCard(final Template t) throws Exception {
        openAgreement(t);
        tap(t, R.id.deal_agree_button);
        // No user is registered in this path, so agreeing leads to the client card screen instead
        // of the user form.
        waitForUnit(t, UAFragClientcard.class);
        type(t, R.id.cc_voornaam, "Kees");
        type(t, R.id.cc_achternaam, "Smit");
        type(t, R.id.cc_email, "kees." + System.nanoTime() + "@example.com");
        // The client card needs a photo before the preview button leads on.
        pickPhoto(t);
        tap(t, R.id.cc_btn_preview);
        waitForUnit(t, UAFragClientcardPreview.class);
        tap(t, R.id.ccp_btn_activate);
        waitFor("the deal bought and home again", new Callable<Boolean>() {
            public Boolean call() {
                // The purchase confirmation is an alert here, not the toast of the user-form path.
                return current(t) instanceof UAFragHome
                        && "The deal is yours. You find it with your vouchers.".equals(alertText(latestAlert()));
            }
        });
    }

    /**
     * Mended: a deal started from home goes through the client card and comes back to the user
     * form; the flag that sends it there was never cleared, so the deal was bought a second time.
     */
    @Test
    public void dealStartedFromHomeIsBoughtOnce() throws Exception {
        Template t = startWith("home", "clientcard");
        buyWithNewCard(t);
        // Extra time lets any second purchase surface; home must still be current with the same
        // single confirmation.
        settle(2000);
        assertTrue(current(t) instanceof UAFragHome);
        assertEquals("The deal is yours. You find it with your vouchers.", alertText(latestAlert()));
    }

    @Test
    public void dealBoughtWithMoneyIsAVoucherOfTheCard() throws Exception {
        final Template t = startWith("home", "clientcard");
        buyWithNewCard(t);
        // Dismissing the confirmation frees the screen for opening the client card.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        openUnit(t, "Client card");
        waitForUnit(t, UAFragClientcardRegistered.class);
        tap(t, R.id.ccr_btn_vouchers);
        // The bought deal is listed among the card's vouchers under its home voucher name.
        ClientcardTest.tapItem(t, "home voucher Winter tyres");
        assertEquals("€299.00", text(t, R.id.ccdv_price));
        tap(t, R.id.ccdv_btn);
        // Confirms spending the voucher in the alert raised by the button.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the list without the voucher", new Callable<Boolean>() {
            public Boolean call() {
                // row returns a negative index when absent; "Car wash" still present shows the
                // list has reloaded, and the spent voucher must be gone.
                return ClientcardTest.row(t, "Car wash") >= 0 && ClientcardTest.row(t, "home voucher Winter tyres") < 0;
            }
        });
    }
}
