/*
 * Tests the contact unit of the enterprise build, run under the mcc998 qualifier and started
 * without a typed code. It also tests the list and face units of the demo build, following taps
 * into UAMap and into share, mail, phone and navigation intents. Robolectric only records started
 * activities, so tests read them with nextStarted and launch UAMap themselves, and tapMapMarker
 * hands the map's result back to the Template. The ContactApi statics let a test make the next
 * request fail and read what the server received: newsletters, geocode queries and notification
 * choices. The contact list's footers are found by counting back from the end of its adapter.
 */
package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.Callable;

import nl.obbetix.model.UAModel;
import nl.obbetix.stub.ContactApi;
import nl.obbetix.units.contact.UAFragContact;
import nl.obbetix.units.face.FragFaceUnitDetail;
import nl.obbetix.units.list.ListItemModel;
import nl.obbetix.units.list.UAFragListDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contact, list and face units, their map (UAMap) and the geocoder. */
public class ContactTest extends AppTestBase {

    // ---------------------------------------------------------------- contact (app2, the one-instance enterprise build)

    @Test
    @Config(qualifiers = "mcc998")
    public void contactsAreLinkifiedAndTheirMapNavigates() {
        // startApp2 has already opened Contact, so the contact list is on screen.
        Template template = startApp2();
        ListView list = (ListView) template.findViewById(R.id.contactList);
        // The row is built straight from the adapter, so no layout pass is needed.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Volvo Niham Amsterdam", text(row, R.id.contactLVName));
        assertEquals("1054 ES Amsterdam", text(row, R.id.contactLVPcCity));
        // The phone number and e-mail are linkified, and the test reads the Url spans they carry.
        assertTrue(((TextView) row.findViewById(R.id.contactLVTelephone)).getUrls()[0].getURL().startsWith("tel:"));
        assertEquals("mailto:amsterdam@volvoniham.example",
                ((TextView) row.findViewById(R.id.contactLVEmail)).getUrls()[0].getURL());

        row.findViewById(R.id.contactLVMap).performClick();
        // The map intent is only recorded, so it is launched here.
        UAMap map = launch(UAMap.class, nextStarted(template));
        Marker marker = map(map).getMarkers().get(0);
        assertEquals("Volvo Niham Amsterdam", marker.getTitle());
        // The single place's info window is open as soon as the map shows.
        assertTrue(marker.isInfoWindowShown());

        map.findViewById(R.id.mapNavigate).performClick();
        // Navigate asks first, and the navigation intent is only started after the positive
        // button.
        AlertDialog ask = latestAlert();
        assertEquals("Do you want a route to this place?", alertText(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent navigation = nextStarted(map);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertTrue(navigation.getDataString().startsWith("google.navigation:q=52.36"));
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void newsletterNeedsAnEmailThenSendsIt() {
        Template template = startApp2();
        // Three from the end is the newsletter footer. The view is kept for the whole test because
        // the typed text lives in it.
        View newsletter = footer(template, 3);
        newsletter.findViewById(R.id.contactSendBtn).performClick();
        // The e-mail is checked before any request is sent.
        assertEquals("Please type your e-mail address.", alertText(latestAlert()));

        // The count is read first, so the assertion below proves that only the successful retry
        // was stored.
        int sent = ContactApi.newsletters.size();
        EditText email = (EditText) newsletter.findViewById(R.id.contactNewsletterEmail);
        email.setText("jan@example.com");
        ((EditText) newsletter.findViewById(R.id.contactNewsletterBody)).setText("A test drive, please");
        ContactApi.failing = 1; // a server error is told, and the input stays to be sent again
        newsletter.findViewById(R.id.contactSendBtn).performClick();
        // The error alert comes after the server reply, so it is waited for.
        waitForAlert("The server could not handle the request. Please try again.");
        assertEquals("jan@example.com", email.getText().toString());
        // The same footer view is tapped again, with the input left as it was.
        newsletter.findViewById(R.id.contactSendBtn).performClick();
        waitForAlert("Thank you, your sign-up has been sent.");
        assertEquals(sent + 1, ContactApi.newsletters.size());
        // Each sign-up carries the unit's uid and the body text as comment.
        assertEquals("unit-contact", ContactApi.newsletters.get(sent).optString("unit_uid"));
        assertEquals("A test drive, please", ContactApi.newsletters.get(sent).optString("comment"));
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void locationButtonPutsTheGeocodedAddressBeforeTheComment() {
        Template template = startApp2();
        LocationManager manager = (LocationManager) template.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3601);
        here.setLongitude(4.8850);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        // A recent GPS fix is enabled and set as the last known location, so the location button
        // has coordinates to geocode.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        View newsletter = footer(template, 3);
        final EditText body = (EditText) newsletter.findViewById(R.id.contactNewsletterBody);
        body.setText("hello");
        // The address comes back from the geocoder later, so the test waits for the body to
        // change.
        newsletter.findViewById(R.id.contactLocationBtn).performClick();
        waitFor("the address", new Callable<Boolean>() {
            public Boolean call() {
                return !body.getText().toString().equals("hello");
            }
        });
        // The address is put before the existing comment, with nothing between them.
        assertEquals("Stadhouderskade 12 \n1054 ES Amsterdam, Netherlands" + "hello", body.getText().toString());
        // The geocoder is asked with "lat,lng" as doubles print, so 4.8850 becomes 4.885.
        assertEquals("52.3601,4.885", ContactApi.geocodes.get(ContactApi.geocodes.size() - 1).get("latlng"));
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void notificationsSwitchIsSavedAndSent() {
        Template template = startApp2();
        View notifications = footer(template, 1);
        final android.widget.CompoundButton toggle = (android.widget.CompoundButton) notifications.findViewById(R.id.contactNotifSwitch);
        // The notifications switch starts on.
        assertTrue(toggle.isChecked());
        String device = UAModel.getInstance(template).getDeviceUid();
        ContactApi.failing = 1; // a server error turns the switch back, and nothing more is sent
        toggle.performClick();
        waitFor("the switch back on", new Callable<Boolean>() {
            public Boolean call() {
                return toggle.isChecked();
            }
        });
        // Waits longer, so that any further request would have reached the server before the
        // checks.
        settle(500);
        assertFalse(ContactApi.notifications.containsKey(device));
        // The stored preference stays true after the failed request.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(template)
                .getBoolean(UAFragContact.CONTACT_NOTIFICATIONS, false));
        // A second tap, with no error forced, turns messages off on the server and in the
        // preferences.
        toggle.performClick();
        waitForAlert("You will no longer receive messages from Volvo Amsterdam.");
        assertEquals(Boolean.FALSE, ContactApi.notifications.get(device));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(template)
                .getBoolean(UAFragContact.CONTACT_NOTIFICATIONS, true));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void aDemoAppNamedWithAPercentSignShowsItsNotifications() {
        Template template = startDemo();
        // A name containing a percent sign is stored in the demo preferences before Contact is
        // opened, and the header must show it as typed.
        template.getSharedPreferences("demo", Context.MODE_PRIVATE).edit().putString("name", "100% Volvo").commit();
        openUnit(template, "Contact");
        assertEquals("Stay up to date with the news of 100% Volvo.",
                text(footer(template, 1), R.id.contactNotifHeaderText));
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void emailShareIconSharesTheApp() {
        Template template = startApp2();
        // Two from the end is the share footer.
        footer(template, 2).findViewById(R.id.contactShareEmail).performClick();
        Intent share = nextStarted(template);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("The Volvo Amsterdam app", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---------------------------------------------------------------- list (demo)

    @Test
    public void listIsGroupedByFirstLetterAndSearchFilters() {
        Template template = startDemo();
        openUnit(template, "Dealers");
        ListView list = (ListView) template.findViewById(R.id.list_unit_lv);
        // Seven rows: the letter headers and the items. The header "A" is row 0.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("A", rowText(list, 0));
        assertEquals("Almere", rowText(list, 1, R.id.list_unit_item_title));
        assertEquals("Amsterdam Noord", rowText(list, 2, R.id.list_unit_item_title));

        ((EditText) template.findViewById(R.id.list_unit_search)).setText("work");
        // Typing in the search box filters the adapter at once, with no settle. Three rows remain,
        // a header and two items.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Amsterdam Noord", rowText(list, 1, R.id.list_unit_item_title));
        assertEquals("Utrecht", rowText(list, 2, R.id.list_unit_item_title));

        // Position 2 of the filtered list is Utrecht. A null view is enough for the click.
        list.performItemClick(null, 2, 2);
        settle(300);
        assertTrue(current(template) instanceof UAFragListDetail);
        assertEquals("Utrecht", text(template, R.id.lud_title));
    }

    @Test
    public void listMapShowsEveryItemAndAMarkerTapOpensItsDetail() {
        Template template = startDemo();
        openUnit(template, "Dealers");
        Template t = tapMapMarker(template, "Haarlem");
        assertEquals("Haarlem", text(t, R.id.lud_title));
        // Haarlem's detail hides the subtitle.
        assertEquals(View.GONE, t.findViewById(R.id.lud_subtitle).getVisibility());
    }

    @Test
    public void listDetailShowsCarouselOrImageActionArrowsAndMap() {
        Template template = startDemo();
        openUnit(template, "Dealers");
        ListView list = (ListView) template.findViewById(R.id.list_unit_lv);
        // In the unfiltered list, position 2 is Amsterdam Noord, which has a carousel.
        list.performItemClick(null, 2, 2);
        settle(300);
        assertEquals("Amsterdam Noord", text(template, R.id.lud_title));
        assertEquals(View.VISIBLE, template.findViewById(R.id.lud_carousel).getVisibility());
        ViewPager pager = (ViewPager) template.findViewById(R.id.ua_carousel);
        // The carousel holds two images, and tapping one hands both of them to UAImage.
        assertEquals(2, pager.getAdapter().getCount());
        pager.findViewById(R.id.carousel_image).performClick();
        Intent image = nextStarted(template);
        assertEquals(UAImage.class.getName(), image.getComponent().getClassName());
        assertEquals(2, image.getBundleExtra("image_bundle").getParcelableArrayList("image_item_list").size());

        template.findViewById(R.id.lud_action_button).performClick();
        Intent mail = nextStarted(template);
        // The mail action is wrapped. The inner intent is the SENDTO with the mailto address.
        Intent mailto = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mailto.getAction());
        assertEquals("noord@volvoniham.example", mailto.getData().getSchemeSpecificPart());

        // The previous arrow moves to Almere, which has one image instead of a carousel and a
        // phone number as its action.
        template.findViewById(R.id.lud_prev_arrow).performClick();
        settle(300);
        assertEquals("Almere", text(template, R.id.lud_title));
        assertEquals(View.GONE, template.findViewById(R.id.lud_carousel).getVisibility());
        assertEquals(View.VISIBLE, template.findViewById(R.id.lud_image).getVisibility());
        template.findViewById(R.id.lud_action_button).performClick();
        assertEquals("tel:+31 36 555 0303", nextStarted(template).getDataString());

        template.findViewById(R.id.actionbar_right_butt).performClick();
        Intent mapIntent = nextStarted(template);
        // The action-bar map from a detail carries only that one item.
        assertEquals(1, mapIntent.getParcelableArrayListExtra(UAMap.LIST_DATA).size());
        UAMap map = launch(UAMap.class, mapIntent);
        assertEquals("Almere", map(map).getMarkers().get(0).getTitle());
        // From a single item, the map offers navigation.
        assertEquals(View.VISIBLE, map.findViewById(R.id.mapNavigate).getVisibility());
    }

    /** Mended: a recycled row was returned unchanged, showing the item it showed before. */
    @Test
    public void aRecycledListRowShowsItsOwnItem() {
        Template template = startDemo();
        openUnit(template, "Dealers");
        ListView list = (ListView) template.findViewById(R.id.list_unit_lv);
        // Haarlem's row is made first and then given as convertView for position 6. The returned
        // row must be rebound to Utrecht, including the subtitle.
        View haarlem = list.getAdapter().getView(4, null, list);
        View row = list.getAdapter().getView(6, haarlem, list);
        assertEquals("Utrecht", text(row, R.id.list_unit_item_title));
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_unit_item_subtitle).getVisibility());
        assertEquals("Workshop", text(row, R.id.list_unit_item_subtitle));
    }

    /** Mended: the tapped marker's item was matched by identity and never found, so the detail had the wrong position. */
    @Test
    public void theDetailOfATappedMarkerKnowsItsPlaceInTheList() {
        Template template = startDemo();
        openUnit(template, "Dealers");
        Template t = tapMapMarker(template, "Haarlem");
        // Going back from Haarlem must reach Amsterdam Noord, its neighbour in the list, which
        // shows that the detail got Haarlem's list position.
        t.findViewById(R.id.lud_prev_arrow).performClick();
        settle(300);
        assertEquals("Amsterdam Noord", text(t, R.id.lud_title));
    }

    // ---------------------------------------------------------------- face (demo)

    /** The unit's empty group "Management" is left out. */
    @Test
    public void facesAreGroupedAndTheDetailShowsThePersonAndMap() {
        Template template = startDemo();
        openUnit(template, "Our people");
        ListView list = (ListView) template.findViewById(R.id.face_list);
        // Five rows, with headers at 0 and 3, so no header is shown for the empty group.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Sales", rowText(list, 0));
        assertEquals("Workshop", rowText(list, 3));
        // Row 1 is the first person under Sales.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        settle(300);
        assertTrue(current(template) instanceof FragFaceUnitDetail);
        // The full name ends with a space.
        assertEquals("Anna de Vries ", text(template, R.id.faceName));
        assertEquals("27-11-1989", text(template, R.id.faceBirthdateRes));
        assertEquals("+31 20 555 0111", text(template, R.id.faceTelephoneRes));
        // The extension is shown in parentheses after a space.
        assertEquals(" (111)", text(template, R.id.faceExtensionText));

        template.findViewById(R.id.faceMap).performClick();
        UAMap map = launch(UAMap.class, nextStarted(template));
        Marker marker = map(map).getMarkers().get(0);
        // The marker's title is built differently from the detail's name.
        assertEquals("Anna Vries", marker.getTitle());
        assertEquals(52.36, marker.getPosition().latitude, 0.001);
    }

    /** Mended: a missing birthdate (stored as 0) was shown as 01-01-1970. */
    @Test
    public void aPersonWithoutBirthdateShowsNoBirthdate() {
        Template template = startDemo();
        openUnit(template, "Our people");
        ListView list = (ListView) template.findViewById(R.id.face_list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        settle(300);
        assertEquals("Bram Jansen ", text(template, R.id.faceName));
        // The whole birthdate wrapper is hidden.
        assertEquals(View.GONE, template.findViewById(R.id.faceBirthdateWrapper).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** The enterprise build with its one instance, app2 (contact first). */
    private static Template startApp2() {
        // An empty intent means no code is typed, and Demo goes on to the splash by itself.
        Demo demo = launch(Demo.class, new Intent());
        SplashScreen splash = launch(SplashScreen.class, nextStarted(demo));
        Template template = launch(Template.class, nextStarted(splash));
        settle(500);
        openUnit(template, "Contact");
        return template;
    }

    /** A footer of the contact list, counted from the end (1 = notifications, 2 = share, 3 = newsletter). */
    private static View footer(Activity template, int fromEnd) {
        ListView list = (ListView) template.findViewById(R.id.contactList);
        // The footers sit at the end of the adapter. fromEnd 3 with, say, ten rows gives position
        // 7. Each call builds a new row view.
        int position = list.getAdapter().getCount() - fromEnd;
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the list's map, taps the marker with that title and gives the map's answer back. */
    private static Template tapMapMarker(Template template, String title) {
        // The action-bar button opens the map for the whole list.
        template.findViewById(R.id.actionbar_right_butt).performClick();
        Intent request = nextStarted(template);
        UAMap map = Robolectric.buildActivity(UAMap.class, request).setup().get();
        GoogleMap googleMap = map(map);
        // Four markers for the four items; the letter headers get none.
        assertEquals(4, googleMap.getMarkers().size());
        Marker tapped = null;
        // If titles repeat, the last match is the one tapped.
        for (Marker marker : googleMap.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                tapped = marker;
            }
        }
        assertNotNull(tapped);
        // A marker tap finishes the map with RESULT_OK and the tapped item as a ListItemModel.
        googleMap.clickMarker(tapped);
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(title, ((ListItemModel) result.getParcelableExtra(UAMap.LIST_MAP_CLICK)).getTitle());
        // The map's result goes back to the Template by hand, and the Template opens that item's
        // detail.
        shadowOf(template).receiveResult(request, Activity.RESULT_OK, result);
        settle(300);
        assertTrue(current(template) instanceof UAFragListDetail);
        return template;
    }

    private static GoogleMap map(UAMap map) {
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * The alert appears only after the server reply, and there may be no alert yet, so this polls
     * and checks for null.
     */
    private static void waitForAlert(final String text) {
        waitFor("the alert " + text, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && text.equals(alertText(dialog));
            }
        });
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of a row that is a TextView (a header, a face). */
    private static String rowText(ListView list, int position) {
        // Casts the whole row, so it suits only rows that are a single TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }
}
