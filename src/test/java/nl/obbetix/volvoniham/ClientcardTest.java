/*
 * Drives the client card unit of the demo app through its Template the way a user does, then
 * checks the fragment in the container, the toasts, the alerts and the stored user model. The
 * helpers build on one another: openCard starts the demo and waits for the card form;
 * registerNewCard adds the form fields, a photo from the Gallery provider, Preview and Activate;
 * buyCarWash goes on from there with a scanned credits code and a purchase. Robolectric only
 * records the activities the Template starts, so the gallery, camera and scanner results are
 * handed back by hand through the Template's shadow. The ClientcardApi switches change what the
 * server answers, and they are put back in finally blocks so the next test gets the defaults.
 */
package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.stub.ClientcardApi;
import nl.obbetix.stub.CoreApi;
import nl.obbetix.units.clientcard.DealItem;
import nl.obbetix.units.clientcard.DealVoucherItem;
import nl.obbetix.units.clientcard.LoyaltyVoucherItem;
import nl.obbetix.units.clientcard.UAFragClientcard;
import nl.obbetix.units.clientcard.UAFragClientcardActivation;
import nl.obbetix.units.clientcard.UAFragClientcardDealDetail;
import nl.obbetix.units.clientcard.UAFragClientcardPreview;
import nl.obbetix.units.clientcard.UAFragClientcardRegistered;
import nl.obbetix.units.clientcard.UAFragClientcardRotated;
import nl.obbetix.units.clientcard.UAFragClientcardVoucher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The client card unit of the demo app, run as a user runs it, against the server stand-in. */
public class ClientcardTest extends AppTestBase {

    /**
     * Counts the cards registered by this class, and registerNewCard uses it to give each card its
     * own surname. The third registration, for example, types "Klaas3". The field is static and is
     * not in the base class's singleton list, so it keeps counting across tests.
     */
    private static int people;

    /** The device's gallery: a picked image's row gives the file path in its DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Must be set before a pick is answered, because every row the provider returns carries
         * this value. Null stands for a picked image that has no local file.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        /**
         * Gives the same answer for any Uri, projection or selection: one row with one DATA column
         * holding path. Any content Uri under the authority therefore resolves to the current
         * path.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The tests never write to the gallery, so inserts, deletes and updates report that
         * nothing was done.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs the looper for 300 ms after the click, so that click handlers, fragment transactions
     * and quick server replies are done before the next step reads the screen.
     */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        settle(300);
    }

    /**
     * Does not settle afterwards. The form is only read when a later button is tapped.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Polls until the container holds a fragment of this type whose view has been created, so that
     * callers can look up views straight away. It fails through waitFor after 20 seconds.
     */
    static <T> T waitForUnit(final Template t, final Class<T> type) {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(current(t)) && current(t).getView() != null;
            }
        });
        return type.cast(current(t));
    }

    /**
     * Uses the default demo code, then taps the drawer entry titled "Client card" and returns once
     * the card form fragment is showing.
     */
    static Template openCard() {
        Template t = startDemo();
        openUnit(t, "Client card");
        waitForUnit(t, UAFragClientcard.class);
        return t;
    }

    /** Taps the photo button, chooses the gallery and picks a photo stored on the device. */
    static void pickPhoto(Template t) throws Exception {
        // Writes real PNG bytes into the cache dir, so that the path the gallery hands back names
        // a file that exists.
        File photo = new File(t.getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(CoreApi.png(40, 50, 7));
        out.close();
        Gallery.path = photo.getAbsolutePath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        tap(t, R.id.cc_btn_photo_upload);
        // Item 1 of the chooser is the gallery, and item 0 is the camera. The pick that the
        // Template starts next is read and checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The number at the end of the Uri is never read, because Gallery answers every query with
        // the same row.
        shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        settle(200);
    }

    /** Taps the photo button, chooses the camera (0) or the gallery (1), and answers it with this result. */
    static void answerPhotoChoice(Template t, int item, int resultCode, Intent data) {
        // Unlike pickPhoto, this neither checks the started intent nor settles. Callers assert
        // straight after it, or tap a button, which settles.
        tap(t, R.id.cc_btn_photo_upload);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(t).receiveResult(shadowOf(t).getNextStartedActivity(), resultCode, data);
    }

    /** A new card: the form, a photo, Preview, Activate; returns the registered card's unit. */
    static Template registerNewCard() throws Exception {
        Template t = openCard();
        // Bumped before typing, so that the name and the e-mail use the new count. nanoTime also
        // makes each address distinct.
        people++;
        type(t, R.id.cc_voornaam, "Piet");
        type(t, R.id.cc_achternaam, "Klaas" + people);
        type(t, R.id.cc_email, "piet" + people + "." + System.nanoTime() + "@example.com");
        // Preview needs a photo; without one it stops at the photo toast.
        pickPhoto(t);
        tap(t, R.id.cc_btn_preview);
        waitForUnit(t, UAFragClientcardPreview.class);
        tap(t, R.id.ccp_btn_activate);
        waitForUnit(t, UAFragClientcardRegistered.class);
        return t;
    }


    /** Taps the QR icon; the scanner stand-in reads the code and its result comes back to the card. */
    static void scan(Template t, String code) {
        // Set before the tap and the launch below. The scanner's result code and intent are then
        // passed to the Template as the result of the activity it started.
        ZBarScannerActivity.nextScan = code;
        tap(t, R.id.ccr_qr);
        Intent scan = shadowOf(t).getNextStartedActivity();
        assertEquals(ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The Template only recorded the intent, so the scanner is run here and its finished
        // result is forwarded by hand.
        ZBarScannerActivity scanner = launch(ZBarScannerActivity.class, scan);
        shadowOf(t).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle(300);
    }

    /** Taps the row of the vouchers list that shows this item. */
    static void tapItem(final Template t, final String name) {
        // The vouchers list can fill only after a server reply, so this waits until a row with the
        // label exists before reading the list.
        waitFor("a row " + name, new Callable<Boolean>() {
            public Boolean call() {
                return row(t, name) >= 0;
            }
        });
        ListView list = (ListView) current(t).getView().findViewById(R.id.ccv_listview);
        int i = row(t, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Rows for deals and for vouchers both open the deal detail fragment, which is why
        // buyCarWash can tap either kind.
        waitForUnit(t, UAFragClientcardDealDetail.class);
    }

    /**
     * Returns -1 while the vouchers fragment is not showing or has no view yet, so waitFor can
     * poll it. Rows are labelled as follows: a DealItem by its name; a LoyaltyVoucherItem as
     * "voucher " plus its name; and any other row, cast to DealVoucherItem, as "home voucher "
     * plus its name. After a purchase, the car wash shows up both as "Car wash" and as "voucher
     * Car wash".
     */
    static int row(Template t, String name) {
        if (!(current(t) instanceof UAFragClientcardVoucher) || current(t).getView() == null) {
            return -1;
        }
        ListView list = (ListView) current(t).getView().findViewById(R.id.ccv_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String n = item instanceof DealItem ? ((DealItem) item).getName()
                    : item instanceof LoyaltyVoucherItem ? "voucher " + ((LoyaltyVoucherItem) item).getName()
                    : "home voucher " + ((DealVoucherItem) item).getName();
            if (name.equals(n)) {
                return i;
            }
        }
        return -1;
    }

    /** A new card with 25 credits that buys the car wash (20 credits); ends at the vouchers list. */
    static Template buyCarWash() throws Exception {
        Template t = registerNewCard();
        scan(t, "QR-CREDITS-25");
        tap(t, R.id.ccr_btn_vouchers);
        tapItem(t, "Car wash");
        // The detail button asks for confirmation, and the positive button spends 20 of the 25
        // scanned credits. That leaves 5 and adds the voucher row tapped next.
        tap(t, R.id.ccdv_btn);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tapItem(t, "voucher Car wash");
        return t;
    }

    /**
     * Reads a text under the given root rather than the whole activity, because ids such as
     * card_name sit inside the card's included layout.
     */
    static String textIn(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void createFormChecksNameEmailAndPhoto() {
        Template t = openCard();
        tap(t, R.id.cc_btn_preview);
        // With every field empty, the first-name check is the one reported.
        assertEquals("Please fill in your first name.", ShadowToast.getTextOfLatestToast());
        type(t, R.id.cc_voornaam, "Piet");
        type(t, R.id.cc_achternaam, "Klaas");
        type(t, R.id.cc_email, "piet");
        tap(t, R.id.cc_btn_preview);
        // The e-mail "piet" is invalid, yet the photo message comes first, so the photo is checked
        // before the e-mail.
        assertEquals("Please choose or take a photo.", ShadowToast.getTextOfLatestToast());
        assertTrue(current(t) instanceof UAFragClientcard);

        // a cancelled gallery pick gives no photo
        answerPhotoChoice(t, 1, Activity.RESULT_CANCELED, null);
        tap(t, R.id.cc_btn_preview);
        assertEquals("Please choose or take a photo.", ShadowToast.getTextOfLatestToast());

        // a camera that returns no Uri, and a picked cloud photo with no file path, give no photo
        answerPhotoChoice(t, 0, Activity.RESULT_OK, new Intent());
        // A null path puts null in the DATA column, as for a cloud image with no local file.
        Gallery.path = null;
        Robolectric.buildContentProvider(Gallery.class).create("media");
        answerPhotoChoice(t, 1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        assertEquals("Only a photo stored on this device can be used.", alertText(latestAlert()));
        tap(t, R.id.cc_btn_preview);
        assertEquals("Please choose or take a photo.", ShadowToast.getTextOfLatestToast());

        // a camera and a picker that answer with a file Uri give that file as the photo
        answerPhotoChoice(t, 0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(t.getCacheDir(), "shot.jpg"))));
        tap(t, R.id.cc_btn_preview);
        // Once a photo is set, validation reaches the e-mail and stops there. The file itself was
        // never written.
        assertEquals("Please fill in a valid e-mail address.", ShadowToast.getTextOfLatestToast());
        answerPhotoChoice(t, 1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(t.getCacheDir(), "me.png"))));
        // The photo button's label changes once a photo is accepted.
        assertEquals("Change photo", text(t, R.id.cool_icon_button_text));
    }

    @Test
    public void pickedPhotoIsTakenAndEmailChecked() throws Exception {
        Template t = openCard();
        type(t, R.id.cc_voornaam, "Piet");
        type(t, R.id.cc_achternaam, "Klaas");
        type(t, R.id.cc_email, "piet");
        pickPhoto(t);
        assertEquals("Change photo", text(t, R.id.cool_icon_button_text));
        tap(t, R.id.cc_btn_preview);
        // Same order as above: with the photo picked, the invalid e-mail is what remains.
        assertEquals("Please fill in a valid e-mail address.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewThenActivateRegistersTheCard() throws Exception {
        Template t = registerNewCard();
        View card = t.findViewById(R.id.ccr_card);
        // people was already bumped by registerNewCard, so it matches the surname that was typed.
        assertEquals("Piet Klaas" + people, textIn(card, R.id.card_name));
        String code = UserModel.getInstance(t).getClientcode();
        // The server's client code is kept in UserModel and printed on the card unchanged.
        assertTrue(code, code.startsWith("CC"));
        assertEquals(code, textIn(card, R.id.card_code));
        assertTrue(UserModel.getInstance(t).getUserImage().contains("/clientcard/photo/"));
    }

    /** Bert has no preposition and only a thumbnail photo; the card opened after a finished deal. */
    @Test
    public void activationByCodeLoadsTheCard() {
        Template t = openCard();
        Bundle dealDone = new Bundle();
        // A false homeToClient, passed while the same menu entry is selected again, makes the card
        // unit reopen as it would after a finished deal.
        dealDone.putBoolean("homeToClient", false);
        t.getUaNavigation().setSelected(t.getUaNavigation().getLastMenuPosition(), dealDone);
        settle(300);
        tap(t, R.id.cc_btn_haveClientCard);
        waitForUnit(t, UAFragClientcardActivation.class);
        type(t, R.id.cca_code, "CC1002");
        // The server refuses once. The flag is cleared in finally so that a failed wait cannot
        // leave it set for later tests.
        ClientcardApi.migrateRefuses = true;
        try {
            tap(t, R.id.cca_btn_activate);
            waitFor("the refusal", () -> "That did not work".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ClientcardApi.migrateRefuses = false;
        }
        // The same code succeeds now that the refusal is switched off.
        tap(t, R.id.cca_btn_activate);
        UAFragClientcardRegistered card = waitForUnit(t, UAFragClientcardRegistered.class);
        assertEquals("Bert Smit", textIn(card.getView(), R.id.card_name));
        assertEquals("CC1002", textIn(card.getView(), R.id.card_code));
        tap(t, R.id.card_user_pic);
        // Tapping the picture starts the image viewer. The first item in its bundle is the image
        // it shows.
        ImageFlipItem shown = (ImageFlipItem) nextStarted(t).getBundleExtra("image_bundle").getParcelableArrayList("image_item_list").get(0);
        assertEquals(UserModel.getInstance(t).getUserThumb(), shown.getSourceUrl());
        assertTrue(shown.getSourceUrl().endsWith("user_user-bert.png"));
    }

    /**
     * Mended: the activation unit is gone when the vouchers answer (here after two seconds, as on
     * a slow network); asking for the deals then threw, so they were never stored.
     */
    @Test
    public void activationStoresVouchersAndDealsAfterTheUnitIsGone() {
        final Template t = openCard();
        tap(t, R.id.cc_btn_haveClientCard);
        type(t, R.id.cca_code, "CC1001");
        // Delays the vouchers reply by two seconds, long enough for the activation unit to be
        // replaced before it arrives. waitFor polls for up to 20 seconds.
        ClientcardApi.vouchersDelayMillis = 2000;
        try {
            tap(t, R.id.cca_btn_activate);
            waitFor("Anna's voucher stored", new Callable<Boolean>() {
                public Boolean call() {
                    LoyaltyVoucherItem[] owned = UserVouchersAndDeals.getInstance(t).getLoyaltyVouchers();
                    return owned != null && owned.length > 0;
                }
            });
        } finally {
            ClientcardApi.vouchersDelayMillis = 0;
        }
        // Gives the deals request, which follows the vouchers, time to finish before the deals are
        // read.
        settle(1000);
        assertEquals("Free coffee", UserVouchersAndDeals.getInstance(t).getLoyaltyDeals()[0].getName());
        assertTrue(current(t) instanceof UAFragClientcardRegistered);
    }

    @Test
    public void scannedQrCodeAddsCredits() throws Exception {
        Template t = registerNewCard();
        scan(t, "QR-CREDITS-10");
        waitFor("the credits alert", new Callable<Boolean>() {
            public Boolean call() {
                return "The credits have been added to your card.".equals(alertText(latestAlert()));
            }
        });
        // The ten credits are shown as three digits.
        assertEquals("010", text(t, R.id.ccr_credits));
    }

    @Test
    public void expandShowsTheRotatedCardAndShrinkGoesBack() throws Exception {
        Template t = registerNewCard();
        // The expand area sits inside the card's layout, so it is looked up under ccr_card.
        t.findViewById(R.id.ccr_card).findViewById(R.id.card_expandLayout).performClick();
        waitForUnit(t, UAFragClientcardRotated.class);
        assertEquals("Piet Klaas" + people, text(t, R.id.ccrot_name));
        assertEquals(UserModel.getInstance(t).getClientcode(), text(t, R.id.ccrot_code));
        // The rotated card asks the activity for landscape.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, t.getRequestedOrientation());
        tap(t, R.id.ccrot_shrinkLayout);
        waitForUnit(t, UAFragClientcardRegistered.class);
    }

    @Test
    public void dealIsBoughtWithCredits() throws Exception {
        Template t = buyCarWash();
        assertEquals("Car wash", text(t, R.id.ccdv_title));
        // 25 credits minus the 20 that the car wash cost.
        assertEquals("5", text(t, R.id.ccdv_credits_count));
        assertEquals(View.VISIBLE, t.findViewById(R.id.ccdv_barcodeWrapper).getVisibility());
    }

    @Test
    public void voucherIsUsed() throws Exception {
        final Template t = buyCarWash();
        tap(t, R.id.ccdv_btn);
        assertEquals("Use this voucher now? Show it at the counter.", alertText(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the list without the voucher", new Callable<Boolean>() {
            public Boolean call() {
                // The deal row must stay while the bought voucher's row goes.
                return row(t, "Car wash") >= 0 && row(t, "voucher Car wash") < 0;
            }
        });
    }

    @Test
    public void voucherIsDeleted() throws Exception {
        final Template t = buyCarWash();
        tap(t, R.id.ccdv_bin);
        assertEquals("Remove this voucher?", alertText(latestAlert()));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the list without the voucher", new Callable<Boolean>() {
            public Boolean call() {
                // Removing the voucher leaves the list in the same state as using it: the deal
                // stays and the voucher is gone.
                return row(t, "Car wash") >= 0 && row(t, "voucher Car wash") < 0;
            }
        });
    }
}
