/*
 * Drives the used-cars unit through one path in the demo build. It checks the grid's four cars and
 * their prices, then pages the second car's detail view forward and back. It opens the image
 * viewer from a loaded thumbnail and submits the contact form twice. The first submission has a
 * malformed address, so it must raise an alert and add nothing to HexonScheduleApi.hexonMails. The
 * second must show a toast, record one JSON mail with the car's fields and return to the grid.
 * Fragments switch asynchronously, so steps wait with settle or waitFor before asserting.
 */
package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import nl.obbetix.stub.HexonScheduleApi;
import nl.obbetix.units.hexon.FragHexonDetail;
import nl.obbetix.units.hexon.FragHexonEmail;
import nl.obbetix.units.hexon.UAFragHexon;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HexonTest extends AppTestBase {

    @Test
    public void carGridDetailGalleryAndContactForm() throws Exception {
        final Template t = startDemo();
        openUnit(t, "Used cars");
        assertTrue(current(t) instanceof UAFragHexon);
        GridView grid = (GridView) t.findViewById(R.id.hexon_list_layout);
        assertEquals(4, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("€ 32.500", ((TextView) second.findViewById(R.id.hexon_car_price)).getText().toString());
        // Position 0's view is passed as the convertView for position 3, so this passes only if
        // the adapter overwrites the price field and does not keep the first car's text.
        View recycled = grid.getAdapter().getView(3, grid.getAdapter().getView(0, null, grid), grid); // the S80 has no price
        assertEquals("", ((TextView) recycled.findViewById(R.id.hexon_car_price)).getText().toString());

        // the second car, then next and previous
        grid.performItemClick(second, 1, 0);
        // The click replaces the fragment asynchronously, so the detail view is not current until
        // the looper has run.
        settle(300);
        assertTrue(current(t) instanceof FragHexonDetail);
        assertEquals("Volvo XC60 T5 Summum, 100% serviced", text(t, R.id.hexon_detail_description));
        LinearLayout rows = (LinearLayout) t.findViewById(R.id.hexon_car_details_container);
        // Child 4 is the fifth row of the detail list; label and value are read from the same row.
        assertEquals("Transmission", ((TextView) rows.getChildAt(4).findViewById(R.id.hexon_detail_label)).getText().toString());
        assertEquals("Automatic", ((TextView) rows.getChildAt(4).findViewById(R.id.hexon_detail_value)).getText().toString());
        t.findViewById(R.id.hexon_detail_next_arrow).performClick();
        settle(300);
        assertEquals("Volvo V70 D4 Kinetic", text(t, R.id.hexon_detail_description));
        t.findViewById(R.id.hexon_detail_prev_arrow).performClick();
        settle(300);
        assertEquals("Volvo XC60 T5 Summum, 100% serviced", text(t, R.id.hexon_detail_description));

        // a loaded thumbnail opens the image viewer
        final LinearLayout gallery = (LinearLayout) t.findViewById(R.id.hexon_gallery_holder);
        waitFor("the thumbnail", new Callable<Boolean>() {
            public Boolean call() {
                // The thumbnail loads asynchronously and is clickable only once loaded, so both
                // the single child and its click listener are awaited.
                return gallery.getChildCount() == 1 && gallery.getChildAt(0).hasOnClickListeners();
            }
        });
        gallery.getChildAt(0).performClick();
        // The click starts an activity; nextStarted returns the intent it was given.
        Intent image = nextStarted(t);
        assertEquals(UAImage.class.getName(), image.getComponent().getClassName());
        Bundle images = image.getBundleExtra("image_bundle");
        assertEquals(1, images.getParcelableArrayList("image_item_list").size());

        // the email button, the form's checks, then the mail
        t.findViewById(R.id.actionbar_right_butt).performClick();
        settle(300);
        assertTrue(current(t) instanceof FragHexonEmail);
        assertEquals("Ask about the Volvo XC60 T5 Summum, 100% serviced", text(t, R.id.hexon_email_header));
        ((EditText) t.findViewById(R.id.hexon_email_name)).setText("Anna");
        ((EditText) t.findViewById(R.id.hexon_email_surname)).setText("de Vries");
        ((EditText) t.findViewById(R.id.hexon_email_telephone)).setText("0612345678");
        ((EditText) t.findViewById(R.id.hexon_email_emailaddress)).setText("anna@example");
        ((EditText) t.findViewById(R.id.hexon_email_text)).setText("Is it still there?");
        t.findViewById(R.id.hexon_email_submit).performClick();
        settle(300);
        assertEquals("This email address is not valid.", alertText(latestAlert()));
        // No mail recorded proves the address check stopped the submission before anything was
        // sent.
        assertEquals(0, HexonScheduleApi.hexonMails.size());

        ((EditText) t.findViewById(R.id.hexon_email_emailaddress)).setText("anna@example.com");
        t.findViewById(R.id.hexon_email_submit).performClick();
        waitFor("the toast", new Callable<Boolean>() {
            public Boolean call() {
                return "Your question has been sent.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The return to the grid follows the toast, so this settle lets it finish before the final
        // assertion.
        settle(300);
        // Index 0 is this submission, since the rejected one recorded nothing.
        JSONObject mail = HexonScheduleApi.hexonMails.get(0);
        assertEquals("hexon1", mail.getString("unit_uid"));
        assertEquals("Volvo XC60 T5 Summum, 100% serviced", mail.getString("title"));
        assertEquals("62.300 km", mail.getString("kilometers"));
        assertEquals("anna@example.com", mail.getString("email"));
        assertEquals("Is it still there?", mail.getString("comments"));
        assertTrue(current(t) instanceof UAFragHexon);
    }
}
