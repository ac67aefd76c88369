/*
 * Tests the media units end to end under Robolectric. Each test starts the demo or the enterprise
 * build, opens a unit by its drawer name, and drives its grids, viewers, dialogs and web views
 * against media served under MEDIA. Helpers read the names a grid's adapter lists, tap cells
 * through adapter views, read a web view's key listener by reflection, and switch the device
 * network. Static stub flags such as MediaApi.documentsMissing are reset in finally, since they
 * would otherwise carry into later tests.
 */
package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.media.GalleryViewable;
import nl.obbetix.stub.MediaApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The media units: images (with UAImage), videos (with UAVideo), documents, markup and webview. */
public class MediaTest extends AppTestBase {

    /**
     * Base of the local server's media URLs; assertions compare full loaded URLs against it.
     */
    private static final String MEDIA = "http://127.0.0.1:18080/media/";

    @Test
    @Config(qualifiers = "mcc998", shadows = MediaTest.DeviceViewAnimator.class)
    public void imagesOpenFoldersAndTheViewerThatSwipesSavesAndShares() throws Exception {
        // startEnterprise expects the splash to go straight on to Template, with no picker step.
        Template t = startEnterprise();
        openUnit(t, "Gallery");
        GridView grid = (GridView) t.findViewById(R.id.image_grid);
        assertEquals(Arrays.asList("Showroom", "XC90", "V60", "S60"), names(grid)); // the empty folder is left out

        tap(grid, 0);
        GridView folder = (GridView) t.findViewById(R.id.image_grid);
        assertEquals(Arrays.asList("Showroom front", "Workshop", "Car wash"), names(folder));
        recycledCellLosesItsThumb(folder, 0, 2, R.id.imagesThumb); // the car wash has no thumb
        // Back to the top-level grid; the grid is looked up again because the popped fragment
        // builds a new view.
        t.getSupportFragmentManager().popBackStackImmediate();
        grid = (GridView) t.findViewById(R.id.image_grid);

        // With no network, tapping a folder shows the no-connection alert instead of opening the
        // viewer; the old network is returned so it can be restored.
        NetworkInfo network = online(t, null);
        tap(grid, 2);
        assertEquals(language(t, UALang.general_alert_noconnection_text), alertText(latestAlert()));
        online(t, network);

        // Position 2 is V60, so the viewer opens on the second of three images.
        tap(grid, 2);
        ActivityController<UAImage> controller = Robolectric.buildActivity(UAImage.class, nextStarted(t)).setup();
        UAImage viewer = controller.get();
        ViewFlipper flipper = (ViewFlipper) viewer.findViewById(R.id.image_view_flipper);
        assertEquals("V60", shown(flipper, R.id.image_title));
        assertEquals("2 of 3", shown(flipper, R.id.image_index));

        // A leftward swipe from x 600 to x 100 along one row, with all three events sharing the
        // down time t0, moves the flipper to the next image: S60, 3 of 3.
        long t0 = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 600, 400, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20, MotionEvent.ACTION_MOVE, 400, 400, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 40, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals("S60", shown(flipper, R.id.image_title));
        assertEquals("3 of 3", shown(flipper, R.id.image_index));

        // The icon text is saved first: during the download the icon shows the downloading word,
        // and it must be restored once the saved toast appears.
        TextView download = (TextView) flipper.getCurrentView().findViewById(R.id.imageDownloadIcon);
        String icon = download.getText().toString();
        download.performClick();
        assertEquals(language(t, UALang.general_alert_downloading), download.getText().toString());
        final String saved = language(t, UALang.images_alert_save_succeeded);
        waitFor("the saved toast", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(icon, download.getText().toString());
        // The file handed to the media scanner is the saved image; its bytes 1 to 3 read PNG, the
        // signature a PNG file carries after its first byte.
        File file = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals("s60.png", file.getName());
        assertEquals("PNG", new String(Files.readAllBytes(file.toPath()), 1, 3, "US-ASCII"));

        flipper.getCurrentView().findViewById(R.id.imageShare).performClick();
        assertEquals(Arrays.asList("Email", "Facebook", "Twitter", "Cancel"), items(latestAlert()));
        controller.pause().stop().destroy(); // its views, shadowed by this test alone, leave the window
    }

    @Test
    public void videosOpenAFolderAndPlayAVideo() {
        Template t = startDemo();
        openUnit(t, "Videos");
        GridView grid = (GridView) t.findViewById(R.id.video_grid);
        assertEquals(Arrays.asList("Test drives", "XC90 walkaround", "Service intro"), names(grid));

        // Position 1 is a video rather than a folder: tapping it starts UAVideo with that video's
        // URL, and the player starts at once.
        tap(grid, 1);
        Intent intent = nextStarted(t);
        UAVideo player = launch(UAVideo.class, intent);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(MEDIA + "videos/xc90-walkaround.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Position 0 is the folder, which replaces the grid with its own single video.
        tap(grid, 0);
        assertEquals(Arrays.asList("V60 on the highway"), names((GridView) t.findViewById(R.id.video_grid)));
    }

    @Test
    public void videoRowsRecycledForTheOtherKindShowTheirOwnBlock() {
        Template t = startDemo();
        openUnit(t, "Videos");
        GridView grid = (GridView) t.findViewById(R.id.video_grid);
        // One row view is recycled from the folder row to the video row and back. Each time, the
        // container for that row's kind must be visible, so the adapter switches blocks instead of
        // keeping the first one.
        ListAdapter adapter = grid.getAdapter();
        View row = adapter.getView(0, null, grid);
        row = adapter.getView(1, row, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.video_item_container).getVisibility());
        row = adapter.getView(0, row, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.video_folder_container).getVisibility());
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void documentsOpenExternallyOrInTheAppAndShareByEmail() throws Exception {
        Template t = startEnterprise();
        openUnit(t, "Brochures");
        GridView grid = (GridView) t.findViewById(R.id.documents_grid);
        assertEquals(Arrays.asList("Price lists", "New models", "XC90 brochure"), names(grid));
        recycledCellLosesItsThumb(grid, 2, 1, R.id.doc_thumb); // a folder without documents has no thumb

        // the device has a PDF viewer
        ComponentName pdfViewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        // Registering the activity with a file-scheme PDF filter lets the package manager resolve
        // the brochure's VIEW intent, so opening externally has an app to start.
        shadowOf(t.getPackageManager()).addActivityIfNotPresent(pdfViewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("file");
        filter.addDataType("application/pdf");
        shadowOf(t.getPackageManager()).addIntentFilterForActivity(pdfViewer, filter);

        // a failed download opens nothing and keeps no file
        MediaApi.documentsMissing = true;
        try {
            tap(grid, 2);
            // The negative button opens externally, as the successful tap further down shows.
            latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            View overlay = t.findViewById(R.id.processing_overlay);
            // The overlay hiding marks the end of the attempt; only after that can the absence of
            // a started activity be checked.
            waitFor("the failed download", () -> overlay.getVisibility() != View.VISIBLE);
            assertNull(shadowOf(t).getNextStartedActivity());
        } finally {
            MediaApi.documentsMissing = false;
        }

        tap(grid, 2);
        AlertDialog choice = latestAlert();
        assertEquals(language(t, UALang.documents_alert_open_title), alertText(choice));
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent view = nextStarted(t);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("xc90_brochure.pdf", new File(view.getData().getPath()).getName());
        // The file handed to the viewer is the downloaded PDF itself; ISO-8859-1 maps its bytes
        // one to one onto characters.
        assertTrue(new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "ISO-8859-1").startsWith("%PDF"));

        tap(grid, 0);
        grid = (GridView) t.findViewById(R.id.documents_grid);
        assertEquals(Arrays.asList("Price list 2014"), names(grid));
        tap(grid, 0); // no app views text, so it opens in the app
        WebView web = (WebView) t.findViewById(R.id.webview_container);
        assertEquals(MEDIA + "embed/doc-prices", shadowOf(web).getLastLoadedUrl());

        // The right action bar button shares the open document; the positive choice is email,
        // which attaches the downloaded text.
        t.findViewById(R.id.actionbar_right_butt).performClick();
        settle(200);
        AlertDialog share = latestAlert();
        assertEquals(language(t, UALang.documents_alert_share_title), alertText(share));
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent email = nextStarted(t);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        File attached = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(attached.toPath()), "UTF-8").startsWith("Price list 2014"));
    }

    @Test
    public void markupShowsTheUnitsHtml() {
        Template t = startDemo();
        openUnit(t, "About us");
        WebView web = (WebView) t.findViewById(R.id.mu_root);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>About us</h1>"));

        // after the link: a typed key stays on the page and reaches it, back goes back
        shadowOf(web).pushEntryToHistory("about:blank");
        shadowOf(web).pushEntryToHistory(MEDIA + "pages/dealer.html");
        // With history past the first page, a letter key is answered false so it passes on to the
        // page, while back is consumed and calls goBack once.
        assertFalse(key(web, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertTrue(key(web, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void webviewRetriesOfflineLoadsThePageHidesTheLoaderAndRefreshes() throws Exception {
        Template t = startDemo();
        // Opening the unit offline shows the no-connection alert. The network is restored before
        // the retry button is pressed, so the retry loads the page.
        NetworkInfo network = online(t, null);
        openUnit(t, "Dealer site");
        AlertDialog offline = latestAlert();
        assertEquals(language(t, UALang.general_alert_noconnection_text), alertText(offline));
        online(t, network);
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);

        WebView web = (WebView) t.findViewById(R.id.webview_container);
        ShadowWebView browser = shadowOf(web);
        assertEquals(MEDIA + "pages/dealer.html", browser.getLastLoadedUrl());
        final View loader = t.findViewById(R.id.webview_loader);
        assertEquals(View.VISIBLE, loader.getVisibility());

        browser.getWebViewClient().onPageFinished(web, MEDIA + "pages/dealer.html"); // what the browser does, then the page's script
        // The client's page-finished handler injects a script through a javascript: URL, so that
        // script becomes the last loaded URL.
        assertTrue(browser.getLastLoadedUrl().startsWith("javascript:document.body.style"));
        // The page reports completion by calling loadingFinished on the object bound as Android.
        // Calling it by reflection plays the page's part, and setAccessible lets the call through
        // when the bridge's class is not accessible from here.
        Object bridge = browser.getJavascriptInterface("Android");
        java.lang.reflect.Method finished = bridge.getClass().getMethod("loadingFinished");
        finished.setAccessible(true);
        finished.invoke(bridge);
        // The loader goes INVISIBLE, not GONE, once the page reports it is done.
        waitFor("the loader to hide", () -> loader.getVisibility() == View.INVISIBLE);

        t.findViewById(R.id.actionbar_right_butt).performClick();
        // The refresh button reloads the WebView exactly once.
        assertEquals(1, browser.getReloadInvocations());

        // two links followed: a typed key reaches the page, one press of back goes back one page
        browser.pushEntryToHistory(MEDIA + "pages/dealer.html");
        browser.pushEntryToHistory(MEDIA + "pages/dealer.html#service");
        browser.pushEntryToHistory(MEDIA + "pages/dealer.html#contact");
        assertFalse(key(web, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Back is sent as a down event and then an up event; afterwards the URL is the previous
        // history entry, one step back.
        key(web, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(web, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(MEDIA + "pages/dealer.html#service", web.getUrl());
    }

    /**
     * ViewAnimator as on a device. Robolectric's shadow of it keeps its own child index, and its
     * showNext and showPrevious pass by an overridden setDisplayedChild (ImageFlipper's).
     */
    @Implements(ViewAnimator.class)
    public static class DeviceViewAnimator extends ShadowViewGroup {
    }

    /** The enterprise build with one app instance (app2): Demo, the splash, then the app at once. */
    private static Template startEnterprise() {
        // An empty intent starts Demo with no code. In this build Demo starts the splash by
        // itself, and the splash starts Template.
        Demo demo = launch(Demo.class, new Intent());
        Template template = launch(Template.class, nextStarted(launch(SplashScreen.class, nextStarted(demo))));
        settle(500);
        return template;
    }

    /**
     * Reads names from the adapter's items rather than from laid-out cells, so every item counts
     * whether or not it is on screen. Each item must be a GalleryViewable, or the cast throws.
     */
    private static java.util.List<String> names(GridView grid) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((GalleryViewable) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** A cell shown with the thumb of the item at with, then recycled for the item at without. */
    private static void recycledCellLosesItsThumb(GridView grid, int with, int without, int thumb) {
        // With no view to reuse, getView inflates a fresh cell and begins loading its thumb.
        View cell = grid.getAdapter().getView(with, null, grid);
        final ImageView image = (ImageView) cell.findViewById(thumb);
        waitFor("the thumb", () -> image.getDrawable() != null);
        // Passing the same cell as convertView reuses it; after the settle, its thumb must be
        // cleared, not left showing the earlier item's picture.
        grid.getAdapter().getView(without, cell, grid);
        settle(300);
        assertNull(image.getDrawable());
    }

    private static void tap(AdapterView<ListAdapter> grid, int position) {
        // A fresh view from the adapter serves as the clicked child, so the tap works even for a
        // position that is not laid out; the position doubles as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        settle(300);
    }

    /** What the web view's key listener answers to a key (a WebView hands keys to its browser, which is not here). */
    private static boolean key(WebView web, int action, int code) {
        // The listener is read by reflection from View's mListenerInfo field, since View offers no
        // getter for it.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // The result tells whether the listener consumed the key.
        return listener.onKey(web, code, new KeyEvent(action, code));
    }

    private static String shown(ViewFlipper flipper, int id) {
        // Reads from the flipper's current child, so it follows the displayed image after a swipe.
        return ((android.widget.TextView) flipper.getCurrentView().findViewById(id)).getText().toString();
    }

    private static java.util.List<String> items(AlertDialog dialog) {
        java.util.List<String> items = new java.util.ArrayList<String>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    private static String language(Context context, UALang key) {
        // Expected texts come from the app model's language, so assertions follow whichever
        // language the app loaded.
        return UAModel.getInstance(context).getLanguage().getString(key);
    }

    /** Sets the device's network (null: offline); returns the one it had. */
    private static NetworkInfo online(Context context, NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = manager.getActiveNetworkInfo();
        // Setting null makes getActiveNetworkInfo return null, which is how the device appears
        // offline.
        shadowOf(manager).setActiveNetworkInfo(info);
        return before;
    }
}
