/*
 * Builds the home screen: an optional ribbon with a logo, placed at a set fraction of the screen
 * height, and either a swipeable pager of deals or a single fallback image when there are none.
 * onCreateView reads the home model, language, resources and the user's purchased deal vouchers,
 * may forward straight to the deal agreement screen, then builds the views. Each deal page gets
 * arrows, a purchase button greyed out for deals already bought, share actions and a once-a-minute
 * countdown to the deal's end. The countdown timers are cancelled when the view is destroyed. In
 * demo mode, purchase and share show an alert instead.
 */
package nl.obbetix.units.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import nl.obbetix.adapters.DealAdapter;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.model.deals.ModelDealItem;
import nl.obbetix.share.EmailShare;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.units.Unit;
import nl.obbetix.units.clientcard.DealVoucherItem;
import nl.obbetix.volvoniham.R;

public class UAFragHome extends Unit {
    private static final String TAG = UAFragHome.class.getName();
    private UAModelHome homeModel;

    private Display display;
    private UALanguage language;
    private RelativeLayout ribbonWrapper;
    private ViewPager dealPager;
    private CirclePageIndicator dealIndicator;
    /**
     * Maps a page index to its inflated deal layout; the adapter, the timers and the image loading
     * all look pages up by the same index as the deals array.
     */
    private SparseArray<RelativeLayout> dealList;
    private ModelDealItem[] deals;
    private int dealCount = 0;
    private static TextView dealTitle;
    /**
     * One timer per deal, at the same index as its page; cancelled in onDestroyView.
     */
    private CountDownTimer cTimer[];
    private DealAdapter dealAdapter;
    /**
     * Vouchers the user already holds, read once when the view is created. A deal whose uid equals
     * any voucher's deal uid counts as purchased; null counts as nothing purchased.
     */
    private DealVoucherItem[] purchasedDealsUVAD;
    private ResourcesModel resourceModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The models are read before iniViews because every deal page depends on homeModel,
        // language and the purchased vouchers; the forward to the agreement screen is decided
        // before any view is built.
        rootView = inflater.inflate(R.layout.home_unit, container, false);
        homeModel = (UAModelHome) getUnitModel();
        display = getActivity().getWindowManager().getDefaultDisplay();
        resourceModel = UAModel.getInstance(getActivity()).getResourcesModel();
        language = UAModel.getInstance(getActivity()).getLanguage();
        UserVouchersAndDeals uvnd = UserVouchersAndDeals.getInstance(getActivity());
        this.purchasedDealsUVAD = uvnd.getDealVouchers();
        setHasOptionsMenu(true);

        checkClientcardRegistration();
        iniViews();
        return rootView;
    }

    /**
     * Method to initiate all views in this Unit
     */
    private void iniViews() {
        ribbonWrapper = (RelativeLayout) rootView.findViewById(R.id.homeRibbonWrapper);
        // Without an active ribbon, the wrapper is left as the layout defines it.
        if (homeModel.checkRibbonActive()) {
            setRibbon();
        }

        try {
            dealList = new SparseArray<>();

            dealPager = (ViewPager) rootView.findViewById(R.id.dealPager);
            dealPager.setDrawingCacheEnabled(true);
            dealPager.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

            // The model's count chooses between the pager and the fallback image, while the loop
            // below walks deals.length.
            this.dealCount = homeModel.getDealCount();
            if (this.dealCount > 0) {
                deals = homeModel.getDeal();

                int dealCount = deals.length;
                for (int i = 0; i < dealCount; i++) {
                    // Copied into a final local so each click listener keeps its own page index.
                    final int selectedDeal = i;
                    RelativeLayout dealLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.deal, null);

                    TextView dayText = (TextView) dealLayout.findViewById(R.id.dayTagTV);
                    dayText.setText(getLanguageString(UALanguage.UALang.home_deal_timer_day));

                    TextView hourText = (TextView) dealLayout.findViewById(R.id.hourTagTV);
                    hourText.setText(getLanguageString(UALanguage.UALang.home_deal_timer_hour));

                    TextView minText = (TextView) dealLayout.findViewById(R.id.minTagTV);
                    minText.setText(getLanguageString(UALanguage.UALang.home_deal_timer_minute));

                    RelativeLayout leftArrow = (RelativeLayout) dealLayout.findViewById(R.id.deal_arrow_left_wrapper);
                    // With three deals, page 0 has no left arrow and page 2 has no right arrow;
                    // the click handlers repeat the same bounds checks.
                    if (selectedDeal == 0) {
                        leftArrow.setVisibility(View.INVISIBLE);
                    }

                    leftArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedDeal != 0) {
                                dealPager.setCurrentItem(selectedDeal - 1);
                            }
                        }
                    });

                    RelativeLayout rightArrow = (RelativeLayout) dealLayout.findViewById(R.id.deal_arrow_right_wrapper);
                    if (selectedDeal == dealCount - 1) {
                        rightArrow.setVisibility(View.INVISIBLE);
                    }

                    rightArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedDeal != dealCount - 1) {
                                dealPager.setCurrentItem(selectedDeal + 1);
                            }
                        }
                    });

                    dealTitle = (TextView) dealLayout.findViewById(R.id.dealTitle);
                    dealTitle.setText(deals[i].getName());

                    TextView doenText = (TextView) dealLayout.findViewById(R.id.doenText);
                    doenText.setText(getLanguageString(UALanguage.UALang.home_deal_button_purchase));

                    final LinearLayout doenL = (LinearLayout) dealLayout.findViewById(R.id.doenDeal);
                    // A deal already bought gets a dimmed, grey, non-clickable button; the first
                    // matching voucher is enough.
                    if (purchasedDealsUVAD != null) {
                        int homeVoucherCount = purchasedDealsUVAD.length;
                        for (int index = 0; index < homeVoucherCount; index++) {
                            if (deals[selectedDeal].getUid().equals(purchasedDealsUVAD[index].getDeal_uid())) {
                                doenL.setAlpha((float) 0.6);
                                doenL.setClickable(false);
                                doenText.setTextColor(getResources().getColor(R.color.border_dark_grey));
                                break;
                            }
                        }
                    }

                    // Setting a click listener makes the view clickable again, so the purchase
                    // check is repeated at click time and doen is reached only for a deal with no
                    // matching voucher.
                    doenL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean match = false;
                            if (purchasedDealsUVAD != null) {
                                int homeVoucherCount = purchasedDealsUVAD.length;
                                for (int index = 0; index < homeVoucherCount; index++) {
                                    if (deals[selectedDeal].getUid().equals(purchasedDealsUVAD[index].getDeal_uid())) {
                                        match = true;
                                        break;
                                    }
                                }
                            }
                            if (!match) {
                                doen(deals[selectedDeal]);
                            }
                        }
                    });

                    final LinearLayout shareL = (LinearLayout) dealLayout.findViewById(R.id.shareDeal);
                    // The tag holds the page index, so both the share button and its icon open the
                    // share choices for this page's deal.
                    shareL.setTag(i);
                    shareL.setOnClickListener(new View.OnClickListener() {
                        final int position = (int) shareL.getTag();

                        @Override
                        public void onClick(View v) {
                            share(position);
                        }
                    });
                    Fontastic shareTXT = (Fontastic) dealLayout.findViewById(R.id.shareDealIcon);
                    shareTXT.setOnClickListener(new View.OnClickListener() {
                        final int position = (int) shareL.getTag();

                        @Override
                        public void onClick(View v) {
                            share(position);
                        }
                    });

                    dealList.put(i, dealLayout);
                }
                // Only the first page's image is loaded here, at 300 by 400; the other pages load
                // theirs when the indicator reports them selected.
                Picasso.with(getActivity()).
                        load(deals[0].getImagePort()).
                        resize(300, 400).into((ImageView) dealList.
                        get(0).findViewById(R.id.dealImage));
                setCountDownTimer();
                dealAdapter = new DealAdapter(getActivity(), dealList);
                dealPager.setAdapter(dealAdapter);
                // The indicator, and with it the lazy image loading for later pages, is only set
                // up when there are two or more pages.
                if (dealList != null && dealList.size() > 1) {
                    setPagerInidicator();
                }

            } else {
                // With no deals, the pager is hidden and the home image is shown instead.
                dealPager.setVisibility(View.GONE);
                Drawable bg;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    bg = homeModel.getHomeImageLandscape();
                } else {
                    bg = homeModel.getHomeImagePortrait();
                }
                // The orientation's drawable only decides whether an image is shown; the picture
                // loaded always comes from the portrait URL.
                if (bg != null) {
                    ImageView imgLayout = (ImageView) rootView.findViewById(R.id.homeImage);
                    Picasso.with(getActivity()).load(homeModel.getHomeImagePortraitUrl()).into(imgLayout);
                }
            }
        } catch (Exception e) {
            // Any exception while building is logged, and the view is returned as far as it was
            // built.
            UALogger.logException(TAG, e);
        }
    }

    private void setPagerInidicator() {
        dealIndicator = (CirclePageIndicator) rootView.findViewById(R.id.dealPagerIndicator);
        dealIndicator.setViewPager(dealPager, 0);
        dealIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
            }
        });
        dealIndicator.setSnap(true);
        // The colours are read from colour resources as strings and parsed into colour ints.
        dealIndicator.setPageColor(Color.parseColor(getActivity().getResources().getString(
                R.color.black_obbetix)));
        dealIndicator.setFillColor(Color.parseColor(getActivity().getResources().getString(
                R.color.home_pager_indicator)));
        dealIndicator.setRadius(15);
        dealIndicator.setStrokeColor(Color.TRANSPARENT);
        dealIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Loads the selected page's image each time a page is selected, so images arrive as
            // the user swipes; a page seen before is loaded again.
            @Override
            public void onPageSelected(int page) {
                Picasso.with(getActivity()).
                        load(deals[page].getImagePort()).
                        resize(300, 400)
                        .into((ImageView) dealList.
                                get(page).findViewById
                                        (R.id.dealImage));
            }

        });
    }

    /**
     * Sets a CountDownTimer for each deal, so everyone knows how much time is left.
     */
    private void setCountDownTimer() {
        // Sized by the model's deal count; indexes match dealList and deals.
        cTimer = new CountDownTimer[dealCount];
        for (int i = 0; i < dealCount; i++) {
            final int index = i;
            final Fontastic tvDay = (Fontastic) dealList.get(index).findViewById(R.id.doenDateDay);
            final Fontastic tvHour = (Fontastic) dealList.get(index).findViewById(R.id.doenDateHour);
            final Fontastic tvMin = (Fontastic) dealList.get(index).findViewById(R.id.doenDateMin);
            // Each timer runs until the deal's end (epoch seconds) and ticks once a minute, and
            // onTick recomputes the remaining time from that end rather than trusting
            // millisUntilFinished, so the display follows the wall clock.
            cTimer[i] = new CountDownTimer(deals[i].getEnd() * 1000L - System.currentTimeMillis(), 60000) {
                public void onTick(long millisUntilFinished) {
                    String day, hour, min;
                    long dealEndTime = deals[index].getEnd() * 1000L;
                    long diff = dealEndTime - System.currentTimeMillis();
                    // Example: 90,061,000 ms left gives 90061 seconds, 1501 minutes, 25 hours and
                    // 1 day, shown as 01 days, 01 hours and 01 minutes after the modulo steps
                    // below.
                    long seconds = diff / 1000;
                    long minute = seconds / 60;
                    long hours = minute / 60;
                    long days = hours / 24;

                    // Each part is padded to two digits. Days are taken modulo 365, so 400 days
                    // left shows as 35.
                    if (days % 365 <= 9) {
                        day = "0" + (days % 365);
                    } else {
                        day = "" + (days % 365);
                    }
                    if (hours % 24 <= 9) {
                        hour = "0" + (hours % 24);
                    } else {
                        hour = "" + (hours % 24);
                    }
                    if (minute % 60 <= 9) {
                        min = "0" + (minute % 60);
                    } else {
                        min = "" + (minute % 60);
                    }
                    tvDay.setText(day);
                    tvHour.setText(hour);
                    tvMin.setText(min);
                }

                public void onFinish() {
                    // When a deal's timer finishes, its page is removed from the pager and the
                    // adapter is told to refresh. A deal already over finishes at start, before
                    // the adapter exists, and its page is left as built.
                    if (dealAdapter != null) {
                        dealAdapter.destroyItem((ViewGroup) dealList.get(index), index, null);
                        dealAdapter.notifyDataSetChanged();
                    }
                }

            };
            // Started right away; a deal whose end has already passed gets a non-positive
            // duration.
            cTimer[index].start();
        }
    }

    /**
     * The timers update this view's pages, so they stop with it; a new view starts new ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cTimer != null) {
            for (CountDownTimer timer : cTimer) {
                timer.cancel();
            }
        }
    }

    /**
     * When the arguments carry homeToClient set to true, the same bundle, with its dealItem put
     * back unchanged, is passed on to the deal agreement screen. navigateTo gets false here, where
     * doen passes true. Any other arguments leave the home screen in place.
     */
    public void checkClientcardRegistration() {
        Bundle bundle = getArguments();
        if (bundle.containsKey("homeToClient") && bundle.getBoolean("homeToClient")) {
            bundle.putBoolean("homeToClient", true);
            bundle.putParcelable("dealItem", bundle.getParcelable("dealItem"));
            navigateTo(new FragDealAgreement(), bundle, false);
        }
    }

    /**
     * Outside demo mode, opens the deal agreement screen with the chosen deal under dealItem; in
     * demo mode only an alert is shown.
     */
    public void doen(ModelDealItem selectedDeal) {
        if (!isDemo()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("dealItem", selectedDeal);
            navigateTo(new FragDealAgreement(), bundle, true);
        } else {
            displayAlert(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label), getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label));
        }
    }

    /**
     * Shows a list of email, Facebook, Twitter and cancel, whose order sets the which values
     * handled below; in demo mode only an alert is shown.
     */
    public void share(int position) {
        if (!isDemo()) {
            CharSequence[] choices = {getLanguageString(UALanguage.UALang.home_deal_alert_share_email), getLanguageString(UALanguage.UALang.home_deal_alert_share_facebook), getLanguageString(UALanguage.UALang.home_deal_alert_share_twitter), getLanguageString(UALanguage.UALang.home_deal_alert_share_cancel)};
            final int pos = position;
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setItems(choices, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface shareDialog, int which) {
                    // The deal is picked by the page index captured when the dialog was opened,
                    // and price and end date are formatted before the channel is chosen.
                    ModelDealItem curDeal = deals[pos];
                    String proxy = UAModel.getInstance(getActivity()).getProxyUrl();
                    String appName = getString(R.string.app_name);

                    DecimalFormat decimalFormat = (DecimalFormat)
                            NumberFormat.getNumberInstance(Locale.getDefault());
                    // The pattern always gives two fraction digits, with the default locale's
                    // separator: 12.5 becomes 12.50 in an English locale and 12,50 in a Dutch one.
                    // No integer digit is forced, so 0.5 becomes .50.
                    decimalFormat.applyPattern("###.00");
                    String price = decimalFormat.format(curDeal.getPrice());

                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
                    // The deal end is in epoch seconds, so it is turned into milliseconds and then
                    // shown as day/month/two-digit year.
                    String endDate = formatter.format(new java.util.Date(curDeal.getEnd() * 1000L));

                    // 0 is email: subject and body are filled from language templates with app
                    // name, deal name, price, description, end date and proxy URL, and the deal
                    // image is shared with them.
                    if (which == 0) {
                        String subject = language.getStringWithPlaceholder(UALanguage.UALang.home_deal_share_email_subject, new String[]{appName, curDeal.getName(), price});
                        String message = language.getStringWithPlaceholder(UALanguage.UALang.home_deal_share_email_text, new String[]{appName, curDeal.getName(), price, curDeal.getDescription(), endDate, proxy});
                        EmailShare sharer = new EmailShare(getActivity());
                        UALogger.log(UAFragHome.class.getName(), "starting to share");
                        sharer.shareFromUrl(curDeal.getImagePort(), "plain/html", subject, message, null);
                    }

                    // 1 is Facebook: title from deal name and price, text from the end date, plus
                    // deal name, image URL and proxy URL.
                    if (which == 1) {
                        FacebookShare share = new FacebookShare(getActivity());
                        share.shareWithImageFromUrl(language.getStringWithPlaceholder(UALanguage.UALang.home_deal_share_facebook_title, new String[]{curDeal.getName(), price}), language.getStringWithPlaceholder(UALanguage.UALang.home_deal_share_facebook_text, new String[]{endDate}), curDeal.getName(), curDeal.getImagePort(), proxy);
                    }

                    // 2 is Twitter: one templated line with name, price and end date, followed by
                    // a space and the proxy URL.
                    if (which == 2) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(language.getStringWithPlaceholder(UALanguage.UALang.home_deal_share_twitter, new String[]{curDeal.getName(), price, endDate}));
                        builder.append(" " + proxy);

                        TwitterShare twit = new TwitterShare(getActivity());
                        twit.shareWithImageFromUrl(builder.toString(), curDeal.getImagePort());
                    }

                    // 3 is cancel and only closes the dialog.
                    if (which == 3)
                        shareDialog.dismiss();
                }
            });
            builder.show();
        } else {
            displayAlert(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label), getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label));
        }
    }

    private void setRibbon() {
        // Example: a 1920 px tall screen at ydpi 480 gives 640 dp, which at density 3 becomes 1920
        // px. A ribbon offset of 0.5 gives 960 px. Padding is then 38 px, the ribbon is 192 px
        // tall, and the top margin of 960 minus 192 puts the ribbon's lower edge at the offset
        // line.
        float screenHeight = getScreenHeight();

        int height = convertDpToPixels(screenHeight);
        float offSetFloat = (float) (screenHeight * homeModel.getRibbonOffset());
        int offSet = convertDpToPixels(offSetFloat);
        int padding = (height / 50);

        ColorSchemeModel color = UAModel.getInstance(rootView.getContext()).getColorSchemeModel();

        ImageView ribbionLogo = (ImageView) rootView.findViewById(R.id.homeRibbonImage);
        // Demo mode loads the logo from the resources model's URL; otherwise the bundled logo
        // drawable is used, both fitted inside 300 by 300.
        if (this.isDemo()) {
            Picasso.with(getActivity())
                    .load(resourceModel.getLogoUrl())
                    .resize(300, 300)
                    .centerInside()
                    .into(ribbionLogo);
        } else {
            Picasso.with(getActivity())
                    .load(R.drawable.logo)
                    .resize(300, 300)
                    .centerInside()
                    .into(ribbionLogo);
        }

        ribbonWrapper.setPadding(0, padding, 0, padding);
        ribbonWrapper.setBackgroundColor(color.getSplashBGColour());
        ribbonWrapper.setAlpha((float) homeModel.getRibbonAlpha());
        ribbonWrapper.getLayoutParams().height = height / 10;

        RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams) ribbonWrapper.getLayoutParams();
        newLayoutParams.setMargins(0, (offSet - height / 10), 0, 0);
        ribbonWrapper.setLayoutParams(newLayoutParams);
        ribbonWrapper.setVisibility(View.VISIBLE);
    }

    private float getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Screen height in density-independent units, from the physical vertical dpi: pixels times
        // 160 divided by ydpi.
        return (metrics.heightPixels * 160) / metrics.ydpi;
    }

    private int convertDpToPixels(float height) {
        // Turns dp into pixels using the resources' display metrics, truncating any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
    }

    public boolean isDemo() {
        // Demo mode is when the app_uid string resource is empty; purchase, share and the ribbon
        // logo depend on it.
        return (getResources().getString(R.string.app_uid).isEmpty());
    }

    /**
     * Shows a simple alert whose only button, labelled from the language strings, closes it.
     */
    private void displayAlert(String title, String text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(rootView.getContext());
        alertDialog.setTitle(title);
        alertDialog.setMessage(text);
        alertDialog.setPositiveButton(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_button_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
