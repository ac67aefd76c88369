/*
 * Walks the webshop unit as a user would. The test opens the demo app, enters the shop through an
 * address and browses categories and search. It then builds a cart, fills the contact form,
 * registers, pays through a WebView page and comes back. The template field holds the running
 * Template, and every view lookup goes through its current fragment, so each test first calls
 * openShop, openShopAt, toForm or toOverview. Static switches on WebshopApi change the server's
 * answers for one test: a paid billing status, edited products, or an order call that fails once.
 * After every tap a helper settles the main looper, and waitFor polls wherever the answer comes
 * later.
 */
package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import nl.obbetix.model.UserModel;
import nl.obbetix.stub.WebshopApi;
import nl.obbetix.units.webshop.UAFragContactDetailsForm;
import nl.obbetix.units.webshop.UAFragContactDetailsOverview;
import nl.obbetix.units.webshop.UAFragElements;
import nl.obbetix.units.webshop.UAFragPaymentWebview;
import nl.obbetix.units.webshop.UAFragProductDetail;
import nl.obbetix.units.webshop.UAFragShoppingCart;
import nl.obbetix.units.webshop.UAFragTransactionEnd;
import nl.obbetix.units.webshop.UAFragWebshop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The webshop unit, run as a user runs it against the server stand-in. */
public class WebshopTest extends AppTestBase {

    /**
     * Set by openShop; read by find, the waits and the fragment checks. It stays null until a test
     * opens the shop.
     */
    private Template template;

    /**
     * Runs after each test, so a paid billing answer or a product edit set by one test does not
     * leak into the next.
     */
    @After
    public void billingUnpaid() {
        WebshopApi.billingAnswersPaid = false;
        WebshopApi.productsEdit = null;
    }

    @Test
    public void typedAddressOpensTheCatalogue() {
        openShopAt("Damrak 5");
        AbsListView grid = (AbsListView) find(R.id.webshop_element_list);
        // The catalogue's first level lists two categories, with the first one's button labelled
        // Pizza.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Pizza", rowText(grid, 0, R.id.webshop_category_button_text));
        // The minimum order and the lowest delivery fee appear in euros with two decimals, and are
        // matched as substrings of the shown text.
        assertTrue(text(template, R.id.catalog_delivery_fee_minimum).contains("€10.00"));
        assertTrue(text(template, R.id.catalog_delivery_fee_lowest).contains("€25.00"));
    }

    /**
     * Mended: a fix where no address is found left the progress dialog up; the network fix left
     * the GPS listener registered, to send a second address later.
     */
    @Test
    public void currentLocationFillsTheAddressBox() {
        // Grants the permission and enables both providers, so the location button can ask both
        // GPS and network for updates.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        openShop();
        find(R.id.webshop_location_button_layout).performClick();
        // A network reading at 500 m accuracy for a spot where no address is found; the progress
        // dialog must close anyway.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 54.0, 3.0, 500));
        waitFor("the dialog gone without an address", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        find(R.id.webshop_location_button_layout).performClick();
        // A second network reading for a place with a known street, which must land in the address
        // box.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.3725, 4.8961, 500));
        waitFor("the found address in the box", new Callable<Boolean>() {
            public Boolean call() {
                return text(template, R.id.catalog_address_box).startsWith("Damstraat 20");
            }
        });
        final AbsListView list = (AbsListView) find(R.id.location_suggestion_container);
        waitFor("the suggestion of that address", new Callable<Boolean>() {
            public Boolean call() {
                // The found address must also appear as exactly one suggestion.
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        // Once the address has come, no location listener may remain registered with the manager.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /** Mended: a precise cached GPS fix was passed over for live updates, so no address came. */
    @Test
    public void preciseCachedFixFillsTheAddressBox() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A cached GPS location, 5 m accurate and stamped now, is the only source; since no update
        // is simulated, the address can come from the cache alone.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 52.3725, 4.8961, 5));
        openShop();
        find(R.id.webshop_location_button_layout).performClick();
        waitFor("the found address in the box", new Callable<Boolean>() {
            public Boolean call() {
                return text(template, R.id.catalog_address_box).startsWith("Damstraat 20");
            }
        });
    }

    @Test
    public void categoriesAndSearchShowTheItems() {
        openShopAt("Damrak 5");
        // Tapping the first category replaces the list with its two items, the second being
        // Salami.
        tapRow((AbsListView) find(R.id.webshop_element_list), 0);
        AbsListView items = (AbsListView) find(R.id.webshop_element_list);
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Salami", rowText(items, 1, R.id.webshop_item_title));
        // Pops back to the catalogue level, because the search box lives there.
        template.getSupportFragmentManager().popBackStack();
        settle(300);
        ((EditText) find(R.id.webshop_search)).setText("cola");
        AbsListView results = (AbsListView) find(R.id.webshop_element_list);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Cola", rowText(results, 0, R.id.webshop_item_title));
    }

    @Test
    public void variationAndOptionChangeThePriceAndAddGoesToTheCart() {
        openShopAt("Damrak 5");
        openProduct(0, 0);
        // The first item of the first category starts at 7.50.
        assertEquals("€7.50", text(template, R.id.webshop_item_price));
        LinearLayout options = (LinearLayout) find(R.id.webshop_options_container);
        assertEquals("the option out of stock is left out", 2, options.getChildCount());
        // Picks position 1 in the first variation spinner, which adds 3.00 to the price.
        selectVariation(0, 1);
        assertEquals("(+ €3.00)", text(template, R.id.webshop_item_price_addition));
        ((CheckBox) options.getChildAt(0).findViewById(R.id.option_checkbox)).performClick();
        // Ticking the first option raises the addition from 3.00 to 4.25, so that option costs
        // 1.25.
        assertEquals("(+ €4.25)", text(template, R.id.webshop_item_price_addition));
        find(R.id.webshop_item_add_butt).performClick();
        settle(300);
        assertEquals("The product has been added to your basket", ShadowToast.getTextOfLatestToast());
        assertTrue(current(template) instanceof UAFragElements);
        // The add sends the user back to the catalogue with one item in the cart.
        assertEquals("1", text(template, R.id.webshop_view_cart_count));
    }

    @Test
    public void cartRemovesAnItemAndShowsTheTotal() {
        openShopAt("Damrak 5");
        // Two of the second item in category 0 and one of the first item in category 1 make three
        // cart rows.
        addProduct(0, 1);
        addProduct(0, 1);
        addProduct(1, 0);
        openCart();
        AbsListView rows = (AbsListView) find(R.id.webshop_cart_list);
        assertEquals(3, rows.getAdapter().getCount());
        // The total goes from 20.00 to 11.00 after the first row is removed, so that row was worth
        // 9.00.
        assertTrue(text(template, R.id.webshop_cart_price_label).endsWith("20.00"));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.webshop_cart_widget_remove).performClick();
        // Removal waits for this confirmation; without the tap the row stays.
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        rows = (AbsListView) find(R.id.webshop_cart_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(text(template, R.id.webshop_cart_price_label).endsWith("11.00"));
        find(R.id.webshop_button_order).performClick();
        settle(300);
        assertTrue(current(template) instanceof UAFragContactDetailsForm);
    }

    @Test
    public void formChecksAndClientCodeLogin() {
        toForm("Damrak 5");
        // Submitting the empty form is refused with the first-name alert before anything is sent.
        find(R.id.webshop_form_order_button).performClick();
        settle(200);
        assertEquals("Please enter your first name", alertText(latestAlert()));
        type(R.id.webshop_clientcode_edit, "CC1001");
        find(R.id.webshop_clientcode_button).performClick();
        waitFor("the form filled from the client code", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragContactDetailsForm
                        && text(template, R.id.webshop_edit_name).equals("Anna");
            }
        });
        // After a client-code login the code entry is hidden and the form is filled from the
        // stored user.
        assertEquals(View.GONE, find(R.id.webshop_clientcode_wrapper).getVisibility());
        assertEquals("Jansen", text(template, R.id.webshop_edit_surname));
        assertEquals("1012 LG", text(template, R.id.webshop_shipping_postcode));
    }

    @Test
    public void registerOrderAndPaidPaymentEndsAndBackEmptiesTheCart() {
        // Makes billing report the payment as paid, so the end screen shows a placed order; the
        // @After method resets it.
        WebshopApi.billingAnswersPaid = true;
        toOverview();
        // The delivery fee shows a comma decimal. The total 17.80 is the two items at 15.00 plus
        // the 2.50 fee plus 0.30 more, and that 0.30 disappears in the test that removes the
        // method fee.
        assertTrue(text(template, R.id.webshop_verify_delivery_fee_amount).contains("2,50"));
        assertTrue(text(template, R.id.webshop_verify_orderlist_total_price).endsWith("€17.80"));
        payAndReturn();
        assertEquals("Order placed\nThank you, your order has been placed.", text(template, R.id.webshop_transaction_end_status));
        // After a paid order, back goes to the catalogue and the cart count is reset to 0.
        template.onBackPressed();
        waitFor("the catalogue again", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragElements;
            }
        });
        assertEquals("0", text(template, R.id.webshop_view_cart_count));
    }

    @Test
    public void unpaidPaymentEndsAndBackReturnsToTheOverview() {
        toOverview();
        payAndReturn();
        assertEquals("Payment cancelled\nThe payment was cancelled.", text(template, R.id.webshop_transaction_end_status));
        // After a cancelled payment, back returns to the overview so the order can be paid again.
        template.onBackPressed();
        waitFor("the overview again", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragContactDetailsOverview;
            }
        });
    }

    /** Slip: a tapped suggestion was read from the raw geocoder list, not the shown one. */
    @Test
    public void tappedSuggestionIsTheShownAddress() {
        openShop();
        EditText box = (EditText) find(R.id.catalog_address_box);
        // Typing alone, without tapping a suggestion, fills the suggestion list.
        box.setText("Damrak");
        final AbsListView list = (AbsListView) find(R.id.location_suggestion_container);
        waitFor("address suggestions", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // The row text is read as drawn before the tap, so the box can be compared with what the
        // user saw.
        String shown = rowText(list, 0, R.id.webshop_location_item_text);
        tapRow(list, 0);
        assertEquals(shown, box.getText().toString());
        waitFor("the catalogue of the shop at that address", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragElements;
            }
        });
    }

    /** Slip: the stored shipping address lost every key after a missing one, and the form stayed empty. */
    @Test
    public void storedAddressWithoutHouseNumberFillsTheForm() {
        // The stored shipping address for this user has a street but no house number, and the
        // other fields must still be filled.
        toForm("Nieuwmarkt");
        assertEquals("Nieuwmarkt", text(template, R.id.webshop_shipping_street));
        assertEquals("1011 HP", text(template, R.id.webshop_shipping_postcode));
        assertEquals("Amsterdam", text(template, R.id.webshop_shipping_city));
        assertEquals("Netherlands", text(template, R.id.webshop_shipping_country));
    }

    /** Slip: the client-code login stored the user's thumb as the image, so no thumb was kept. */
    @Test
    public void clientCodeLoginStoresTheThumb() {
        toForm("Damrak 5");
        type(R.id.webshop_clientcode_edit, "CC1001");
        find(R.id.webshop_clientcode_button).performClick();
        waitFor("the user logged in", new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the client-code login has activated the user model.
                return UserModel.getInstance(template).getActivated();
            }
        });
        // The stored thumb must point at the local test server's address.
        assertTrue(UserModel.getInstance(template).getUserThumb().startsWith("http://127.0.0.1:18080/"));
    }

    /** Slip: an option ticked and left on an item found by the search was still charged when it was added again. */
    @Test
    public void searchedItemStartsWithoutTheOptionsLeftBefore() {
        openShopAt("Damrak 5");
        ((EditText) find(R.id.webshop_search)).setText("margherita");
        tapRow((AbsListView) find(R.id.webshop_element_list), 0);
        LinearLayout options = (LinearLayout) find(R.id.webshop_options_container);
        ((CheckBox) options.getChildAt(0).findViewById(R.id.option_checkbox)).performClick();
        template.getSupportFragmentManager().popBackStack();
        settle(300);
        ((EditText) find(R.id.webshop_search)).setText("margherita");
        tapRow((AbsListView) find(R.id.webshop_element_list), 0);
        find(R.id.webshop_item_add_butt).performClick();
        settle(300);
        openCart();
        // A total of 7.50, the base price alone, shows the option ticked before was not carried
        // over to the new visit.
        assertTrue(text(template, R.id.webshop_cart_price_label).endsWith("7.50"));
    }

    /**
     * Mended: a shop without delivery fees, an item without options and one without a tag crashed
     * the catalogue, its search and the item; a recycled row kept the tag of the item before.
     */
    @Test
    public void shopDataWithoutFeesOptionsOrTagStillSells() {
        // The edit hook is handed the shop and catalogue JSON, which it changes for this test
        // only.
        WebshopApi.productsEdit = new WebshopApi.ProductsEdit() {
            public void edit(JSONObject shop, JSONArray catalog) throws JSONException {
                // Takes out the delivery fees, the tag of the second item in category 0, and the
                // options of the first item in category 1.
                shop.getJSONObject("delivery").remove("fees");
                catalog.getJSONObject(0).getJSONArray("elements").getJSONObject(1).remove("tag");
                catalog.getJSONObject(1).getJSONArray("elements").getJSONObject(0).remove("options");
            }
        };
        openShopAt("Damrak 5");
        ((EditText) find(R.id.webshop_search)).setText("salami");
        // The search still finds the item that has no tag.
        assertEquals(1, ((AbsListView) find(R.id.webshop_element_list)).getAdapter().getCount());
        ((EditText) find(R.id.webshop_search)).setText("");
        tapRow((AbsListView) find(R.id.webshop_element_list), 0);
        AbsListView items = (AbsListView) find(R.id.webshop_element_list);
        // Draws row 0 first, then reuses that view for row 1, the item without a tag, whose tag
        // text must come out empty.
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("", rowText(items, 1, row, R.id.webshop_item_tag));
        template.getSupportFragmentManager().popBackStack();
        settle(300);
        addProduct(1, 0);
        openCart();
        // A total of 2.00 is the price of the item without options, added once.
        assertTrue(text(template, R.id.webshop_cart_price_label).endsWith("2.00"));
        order();
    }

    /** Mended: a payment method without a fee, or a fee tier without its fee, crashed the overview. */
    @Test
    public void overviewWithoutAMethodFeeOrATierFee() {
        WebshopApi.productsEdit = new WebshopApi.ProductsEdit() {
            public void edit(JSONObject shop, JSONArray catalog) throws JSONException {
                // Takes out the fee entry for the chosen payment method and the fee of the first
                // delivery tier.
                shop.getJSONObject("payment").getJSONObject("method_fees").remove("iDEAL");
                shop.getJSONObject("delivery").getJSONArray("fees").getJSONObject(0).remove("fee");
            }
        };
        toOverview();
        // With neither fee present, the delivery shows 0,00 and the total is the two items alone,
        // 15.00.
        assertTrue(text(template, R.id.webshop_verify_delivery_fee_amount).endsWith("0,00"));
        assertTrue(text(template, R.id.webshop_verify_orderlist_total_price).endsWith("€15.00"));
    }

    /**
     * Mended: Confirm again after a failed order call sent the items without their options; a
     * recycled cart row kept the options of the item it showed before.
     */
    @Test
    public void confirmAgainAfterAFailedCallKeepsTheOptions() throws JSONException {
        openShopAt("Damrak 5");
        openProduct(0, 0);
        ((CheckBox) ((LinearLayout) find(R.id.webshop_options_container)).getChildAt(0).findViewById(R.id.option_checkbox)).performClick();
        find(R.id.webshop_item_add_butt).performClick();
        settle(200);
        template.getSupportFragmentManager().popBackStack();
        settle(200);
        // Adds the same product again with no option, giving two cart rows.
        addProduct(0, 0);
        openCart();
        AbsListView rows = (AbsListView) find(R.id.webshop_cart_list);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.webshop_cart_options).getVisibility());
        // The same view redrawn for the second row must hide the options the first row showed.
        assertEquals(View.GONE, rows.getAdapter().getView(1, row, rows).findViewById(R.id.webshop_cart_options).getVisibility());
        order();
        fillTheForm();
        // The next order call fails once. The click below meets that failure, and payAndReturn
        // confirms again.
        WebshopApi.orderCallFailsOnce = true;
        find(R.id.webshop_form_order_button).performClick();
        settle(1000);
        payAndReturn();
        JSONObject placed = null;
        // Keeps the last order the map iterates over.
        for (JSONObject o : WebshopApi.orders.values()) {
            placed = o;
        }
        // The first item sent must still carry its one option.
        assertEquals(1, placed.getJSONArray("items").getJSONObject(0).getJSONArray("options").length());
    }

    // --- the user's steps ---

    private void openShop() {
        template = startDemo();
        // Opens the shop through its drawer label and checks that the webshop fragment is shown.
        openUnit(template, "Pizza Shop");
        assertTrue(current(template) instanceof UAFragWebshop);
    }

    /** Types the address, taps the first suggestion, and waits for the catalogue. */
    private void openShopAt(String address) {
        openShop();
        type(R.id.catalog_address_box, address);
        final AbsListView list = (AbsListView) find(R.id.location_suggestion_container);
        waitFor("address suggestions", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        tapRow(list, 0);
        waitFor("the catalogue", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragElements;
            }
        });
    }

    private void openProduct(int category, int item) {
        // Both taps go to the list with the same id, because the item list replaces the category
        // list in place.
        tapRow((AbsListView) find(R.id.webshop_element_list), category);
        tapRow((AbsListView) find(R.id.webshop_element_list), item);
        assertTrue(current(template) instanceof UAFragProductDetail);
    }

    private void addProduct(int category, int item) {
        openProduct(category, item);
        find(R.id.webshop_item_add_butt).performClick();
        settle(200);
        // Pops back from the product detail to the item list, so the next add starts where this
        // one did.
        template.getSupportFragmentManager().popBackStack();
        settle(200);
    }

    private void openCart() {
        find(R.id.webshop_view_cart_butt).performClick();
        settle(300);
        assertTrue(current(template) instanceof UAFragShoppingCart);
    }

    private void selectVariation(int selector, int position) {
        LinearLayout variations = (LinearLayout) find(R.id.webshop_variations_container);
        // Each child of the container is one variation selector, and each holds its own spinner.
        Spinner spinner = (Spinner) variations.getChildAt(selector).findViewById(R.id.spinner);
        spinner.setSelection(position);
        settle(200);
    }

    private void toForm(String address) {
        openShopAt(address);
        // Two adds of the first product give the cart two items at 7.50 each.
        addProduct(0, 0);
        addProduct(0, 0);
        openCart();
        order();
    }

    private void order() {
        find(R.id.webshop_button_order).performClick();
        settle(300);
        assertTrue(current(template) instanceof UAFragContactDetailsForm);
    }

    /** A new customer fills the form, registers, and reaches the overview (two Margheritas, iDEAL). */
    private void toOverview() {
        toForm("Damrak 5");
        fillTheForm();
    }

    private void fillTheForm() {
        type(R.id.webshop_edit_name, "Piet");
        type(R.id.webshop_edit_surname, "Bakker");
        // The nano-time suffix gives each call a different email address, so each run registers a
        // new customer.
        type(R.id.webshop_edit_email, "piet" + System.nanoTime() + "@example.nl");
        type(R.id.webshop_edit_telephone, "0612345678");
        ((Spinner) find(R.id.webshop_form_delivery_time).findViewById(R.id.spinner)).setSelection(1);
        ((Spinner) find(R.id.webshop_form_payment_options).findViewById(R.id.spinner)).setSelection(1);
        find(R.id.webshop_form_order_button).performClick();
        // Confirms the registration alert, after which the overview opens.
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor("the overview", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragContactDetailsOverview;
            }
        });
    }

    /**
     * Confirms the order; the payment page is opened as the WebView would (Robolectric's loads
     * nothing), and its redirect is handed to the page's WebViewClient.
     */
    private void payAndReturn() {
        // The overview's confirm button has the same id as the form's order button.
        find(R.id.webshop_form_order_button).performClick();
        waitFor("the payment page", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragPaymentWebview;
            }
        });
        WebView web = (WebView) find(R.id.webview_container);
        // Hands the payment page's redirect to its WebViewClient, as the real page load would.
        followRedirect(web);
        waitFor("the end of the transaction", new Callable<Boolean>() {
            public Boolean call() {
                return current(template) instanceof UAFragTransactionEnd;
            }
        });
    }

    // --- small helpers ---

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private View find(int id) {
        // Settles first, so pending fragment transactions are applied before the lookup.
        settle(50);
        Fragment f = current(template);
        View v = f.getView() == null ? null : f.getView().findViewById(id);
        // Looks in the current fragment's view first, then in the activity for views outside it,
        // such as the cart count.
        return v != null ? v : template.findViewById(id);
    }

    private void type(int id, String s) {
        ((EditText) find(id)).setText(s);
    }

    private void tapRow(AbsListView list, int position) {
        ListAdapter a = list.getAdapter();
        // Builds the row view and passes its position and item id, as a real click on that row
        // would.
        list.performItemClick(a.getView(position, null, list), position, a.getItemId(position));
        settle(300);
    }

    private static String rowText(AbsListView list, int position, int id) {
        return rowText(list, position, null, id);
    }

    /** The text in a row, drawn in the given row view as the list recycles it. */
    private static String rowText(AbsListView list, int position, View recycled, int id) {
        View row = list.getAdapter().getView(position, recycled, list);
        // A row may itself be the text view, in which case it is used directly instead of being
        // searched.
        return ((TextView) (row.getId() == id ? row : row.findViewById(id))).getText().toString();
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Stamped with the current time, so the location counts as recent.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static void tapAlert(int which) {
        settle(200);
        // Taps a button on the most recent alert dialog, settling before and after.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        settle(300);
    }
}
