/*
 * Shows one list entry on a detail screen. It reads the entry and its position from the fragment
 * arguments and fills the title and subtitle header. It then shows either a carousel or a single
 * image, and inflates one row per visible detail; email, phone and address values become links,
 * and a detail can drive an action button. The previous and next arrows move the position within
 * the items from the unit model and replace this fragment with a new instance for the neighbouring
 * entry. The static image counter is shared with the ImageFail callback, which shows the failure
 * view once the counter reaches zero.
 */
package nl.obbetix.units.list;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Pattern;

import nl.obbetix.carousel.UACarousel;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UAButton;
import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAImage;
import nl.obbetix.volvoniham.UAMap;

public class UAFragListDetail extends Unit {

    /**
     * The entry on screen, taken from the "list-unit" argument; its images and details drive every
     * section of the layout.
     */
    private ListItemModel item;
    private ColorSchemeModel csm;
    private TextView title, subtitle;
    /**
     * Full ordered list from the unit model, used by goToElement to pick the neighbouring entry.
     */
    private ArrayList<ListItemModel> items;
    /**
     * index is the position of the shown entry in items and is kept within 0..itemCount-1 by next
     * and previous.
     */
    private int index, itemCount;
    private UAButton actionButton;
    private Fontastic mapButt, leftArrow, rightArrow;
    private UAModelList lModel;

    // Number of images still expected to load; when every load fails the fail thumb is shown
    private static int totalImages;

    /**
     * Roles are matched with exact, case-sensitive equals; a detail whose role matches none of
     * these gets no link and leaves the button text unset.
     */
    private static final String DETAIL_ROLE_EMAIL = "email";
    private static final String DETAIL_ROLE_PHONE = "phone";
    private static final String DETAIL_ROLE_ADDRESS = "address";

    private RoundedImageView image;

    /**
     * rootView must be assigned before iniUnit runs, because every findViewById in the setup goes
     * through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_unit_detail, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        iniUnit();
        return rootView;
    }

    /**
     * Arguments are read before the model so that setUnitTitle and the header sections have an
     * entry to show; itemCount fixes the upper bound used by next().
     */
    private void iniUnit() {
        Bundle bundle = getArguments();
        item = bundle.getParcelable("list-unit");
        index = bundle.getInt("list-position");
        csm = UAModel.getInstance(getActivity()).getColorSchemeModel();
        lModel = (UAModelList) getUnitModel();
        items = lModel.getItems();
        itemCount = items.size();
        setUnitTitle(item.getTitle());
        // useMap returns false when the "map" flag is absent, so the map button appears only when
        // the content sets it to true.
        if (lModel.useMap()) {
            mapButt = (Fontastic) getRightActionBarButton(true);
            mapButt.setText(getResources().getString(R.string.ft_world));
            mapButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToMap();
                }
            });
        }
        initNavigationHeader();
        initImageCarrousel();
        intiDetailList();
    }

    /**
     * Each header view is looked up only when its text is non-null.
     */
    private void initNavigationHeader() {
        if (item.getTitle() != null) {
            title = (TextView) rootView.findViewById(R.id.lud_title);
            title.setText(item.getTitle());
        }
        if (item.getSubtitle() != null) {
            subtitle = (TextView) rootView.findViewById(R.id.lud_subtitle);
            // The literal text "null" is also hidden, since a JSON null read through getString in
            // UAModelList comes back as that string.
            if (item.getSubtitle() == null || item.getSubtitle().equals("null")) {
                subtitle.setVisibility(View.GONE);
            } else {
                subtitle.setText(item.getSubtitle());
            }
        }
        // Both arrows are wired on every entry; at either end of the list the clamping in next and
        // previous reloads the same entry.
        leftArrow = (Fontastic) rootView.findViewById(R.id.lud_prev_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previous();
            }
        });
        rightArrow = (Fontastic) rootView.findViewById(R.id.lud_next_arrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    /**
     * With n images: for n > 1 the carousel gets the titled image list; for n == 1 the thumb is
     * loaded into the single image view; for n == 0 neither view is made visible.
     */
    private void initImageCarrousel() {
        ArrayList<UAImagePair> images = item.getImageList();
        ArrayList<ImageFlipItem> flipItems = new ArrayList<>();
        totalImages = images.size();
        if (totalImages > 1) {
            UACarousel carousel = (UACarousel) rootView.findViewById(R.id.lud_carousel);
            carousel.setVisibility(View.VISIBLE);
            carousel.addImages(item.getImageListWithTitle());
        } else if (totalImages == 1) {
            // The flip list holds the full-size source, not the thumb, so tapping the loaded thumb
            // opens the large image in the viewer.
            flipItems.add(new ImageFlipItem(item.getTitle(), images.get(0).getSource()));
            image = (RoundedImageView) rootView.findViewById(R.id.lud_image);
            image.setVisibility(View.VISIBLE);
            // Picasso loads the thumb at 400x400 with placeholder and error drawables; ImageFail
            // gets viewer index 0 because only one image exists.
            Picasso.with(getActivity())
                    .load(images.get(0).getThumb())
                    .error(R.drawable.image_error)
                    .resize(400, 400)
                    .placeholder(R.drawable.image_placeholder)
                    .into(image, new ImageFail(image, 0, flipItems));
            // A radius of 1000 is far beyond half of the image side, so the corners meet and the
            // image is drawn fully round.
            if (lModel.isRounded()) image.setCornerRadius(1000.0F);
        }
    }

    /**
     * Rows are added in the order of the detail list, and details flagged invisible are skipped
     * entirely.
     */
    @SuppressLint("InflateParams")
    private void intiDetailList() {
        LinearLayout detailsContainer = (LinearLayout) rootView.findViewById(R.id.lud_container);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ArrayList<ListItemDetailModel> details = item.getDetailList();
        for (final ListItemDetailModel currDetail : details) {
            if (currDetail.isVisible()) {
                if (currDetail.isAction()) {
                    ((RelativeLayout) rootView.findViewById(R.id.lud_action_wrapper)).setVisibility(View.VISIBLE);
                    actionButton = (UAButton) rootView.findViewById(R.id.lud_action_button);
                    // There is only one action button, and each setOnClickListener call replaces
                    // the previous listener, so the last visible action detail decides both the
                    // click and the label.
                    actionButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (currDetail.getRole().equals(DETAIL_ROLE_EMAIL)) {
                                actionEmail(currDetail.getValue());
                            }
                            if (currDetail.getRole().equals(DETAIL_ROLE_PHONE)) {
                                actionCall(currDetail.getValue());
                            }
                            if (currDetail.getRole().equals(DETAIL_ROLE_ADDRESS)) {
                                actionMap(currDetail.getValue());
                            }

                        }
                    });
                    if (currDetail.getRole().equals(DETAIL_ROLE_EMAIL)) actionButton.setText(getLanguageString(UALanguage.UALang.list_actionbutton_email));
                    if (currDetail.getRole().equals(DETAIL_ROLE_PHONE)) actionButton.setText(getLanguageString(UALanguage.UALang.list_actionbutton_call));
                    if (currDetail.getRole().equals(DETAIL_ROLE_ADDRESS)) actionButton.setText(getLanguageString(UALanguage.UALang.list_actionbutton_address));
                }
                // Inflating with a null parent skips the parent's layout params, which is why the
                // InflateParams lint warning is suppressed.
                View detailItemContainer = inflater.inflate(R.layout.list_unit_detail_item, null);
                TextView labelText = (TextView) detailItemContainer.findViewById(R.id.lud_item_label);
                // An empty value hides the whole row wrapper and leaves the value text unset.
                if (!currDetail.getValue().equals("")) {
                    labelText.setText(currDetail.getLabel());
                } else {
                    RelativeLayout itemWrapper = (RelativeLayout) detailItemContainer.findViewById(R.id.lud_item_wrapper);
                    itemWrapper.setVisibility(View.GONE);
                }

                TextView valueText = (TextView) detailItemContainer.findViewById(R.id.lud_item_value);
                if (!currDetail.getValue().equals("")) {
                    valueText.setText(currDetail.getValue());
                }
                if (currDetail.getRole().equals(DETAIL_ROLE_EMAIL)) {
                    Linkify.addLinks(valueText, Linkify.EMAIL_ADDRESSES);
                }
                if (currDetail.getRole().equals(DETAIL_ROLE_PHONE)) {
                    Linkify.addLinks(valueText, Linkify.PHONE_NUMBERS);
                }
                if (currDetail.getRole().equals(DETAIL_ROLE_ADDRESS)) {
                    // addLinks returns false when no map address is found; the fallback then links
                    // words shaped like "VanDam" (capitals, lowercase or digits, a capital, more
                    // letters), placing the given "geo:0,0?q=" prefix before each matched word.
                    if (!Linkify.addLinks(valueText, Linkify.MAP_ADDRESSES)) {
                        Linkify.addLinks(valueText, Pattern.compile("\\b[A-Z]+[a-z0-9]+[A-Z][A-Za-z0-9]+\\b"), "geo:0,0?q=" + valueText.getText());
                    }
                }
                detailsContainer.addView(detailItemContainer);
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
     * call.
     */
    private void actionCall(String number) {
        Intent myIntent = new Intent(Intent.ACTION_DIAL);
        myIntent.setData(Uri.parse("tel:" + number));
        startActivity(myIntent);
    }

    /**
     * A mailto URI with ACTION_SENDTO narrows the chooser to apps that handle email.
     */
    private void actionEmail(String email) {
        Intent myIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        startActivity(Intent.createChooser(myIntent, "Email"));
    }

    /**
     * The address goes into the geo query so a maps app searches for it rather than using
     * coordinates.
     */
    private void actionMap(String address) {
        Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address));
        startActivity(myIntent);
    }

    /**
     * Example: with 5 items and index 4, the index becomes 5, is clamped back to 4, and the same
     * entry reloads.
     */
    private void next() {
        index++;
        if (index >= itemCount) index = itemCount - 1;
        goToElement();
    }

    /**
     * Example: from index 0 the index becomes -1, is clamped to 0, and the first entry reloads.
     */
    private void previous() {
        index--;
        if (index <= 0) index = 0;
        goToElement();
    }

    /**
     * Builds the same argument keys that iniUnit reads, then pops the current detail before
     * navigating so that stepping through entries does not stack one fragment per step.
     */
    private void goToElement() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("list-unit", items.get(index));
        bundle.putString("list-key", items.get(index).getTitle());
        bundle.putInt("list-position", index);
        getFragmentManager().popBackStack();
        this.navigateTo(new UAFragListDetail(), bundle, true);
    }

    /**
     * Only the entry on screen is sent to the map, with the list name and the header background
     * and foreground colours; the result comes back under UAFragList.MAP_REQUEST.
     */
    private void navigateToMap() {
        ArrayList<ListItemModel> mItems = new ArrayList<>();
        mItems.add(item);
        Intent intent = new Intent(getActivity(), UAMap.class);
        intent.putExtra("listItems", mItems);
        intent.putExtra("list", 1);
        intent.putExtra("listTitle", lModel.getName());
        intent.putExtra("listColour", new int[] {csm.getHeaderBGColour(), csm.getHeaderFGColour()});
        this.startActivityForResult(intent, UAFragList.MAP_REQUEST);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        killStickyIcon();
    }

    /**
     * Picasso callback for the single-image load; it either counts a failure or makes the image
     * tappable.
     */
    class ImageFail implements Callback {

        private ImageView view;
        private int index;
        private ArrayList<ImageFlipItem> imageFlipItems;

        private ImageFail(ImageView view, int index, ArrayList<ImageFlipItem> imageFlipItems) {
            this.view = view;
            this.index = index;
            this.imageFlipItems = imageFlipItems;
        }

        @Override
        public void onError() {
            // Example: with one image, a failed load takes the counter from 1 to 0 and the failure
            // thumb is shown.
            totalImages--;
            if (totalImages == 0) {
                rootView.findViewById(R.id.lud_thumb_fail).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSuccess() {
            // The click listener is attached only after a successful load, so a failed image never
            // opens the viewer.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("image_item_list", imageFlipItems);
                    bundle.putInt("index", index);
                    Intent intent = new Intent(getActivity(), UAImage.class);
                    intent.putExtra("image_bundle", bundle);
                    startActivity(intent);
                }
            });
        }
    }
}
