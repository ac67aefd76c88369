/*
 * Builds the rows of a list that mixes three kinds of client card entries: home vouchers, loyalty
 * vouchers and deals. getView asks getItemViewType for the entry's class, inflates or reuses the
 * matching layout, and calls the binder for that type. The binder fills that row's views with
 * colours from the colour scheme, labels from the language model and images through Picasso.
 * getView keeps each row's holder as a view tag and puts it in the shared holder field before
 * calling a binder. The binders read that field, so this order must be kept.
 */
package nl.obbetix.units.clientcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.obbetix.custom.Impact;
import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.logging.UALogger;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.volvoniham.R;

public class UAClientcardAdapter extends BaseAdapter {
    /**
     * Log tag passed to UALogger for every trace line this adapter writes.
     */
    private static final String TAG = UAClientcardAdapter.class.getName();
    /**
     * The view type ids run from 0 to 2, because BaseAdapter expects types from 0 up to
     * getViewTypeCount() minus one.
     */
    private static final int HOME_VOUCHER = 0x0;
    private static final int LOYALTY_VOUCHER = 0x1;
    private static final int LOYALTY_DEAL = 0x2;
    private Object[] data;
    private LayoutInflater mInflater;
    private Context context;
    private UALanguage uaLang;

    /**
     * Holder for the row that is being bound right now; each getView call replaces it before it
     * calls a binder.
     */
    private ClientcardHolder holder;
    private ClientcardColourScheme colourScheme;

    public UAClientcardAdapter(Context context, Object[] data, ClientcardColourScheme colourModel) {
        this.context = context;
        this.colourScheme = colourModel;

        this.data = data;
        this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The language is read once here, so every row's labels use the language that was active
        // when the adapter was built.
        this.uaLang = UAModel.getInstance(context).getLanguage();
    }

    /**
     * One recycle pool per view type, so a convertView passed back for a position was inflated
     * with the layout for that position's type.
     */
    public int getViewTypeCount() {
        return 3;
    }
    // getCount : returns the number of records
    public int getCount() {
        return data.length;
    }

    // getItem : returns the item at the specified position
    public Object getItem(int position) {
        return data[position];
    }

    // getItemId : returns the id of the item at the specified position
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable if the contents of the array
        // change.
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type chooses the layout, the holder lookup and the binder, and it is worked out
        // again on every call.
        int type = getItemViewType(position);
        View row = null;
        // A new row is inflated, its holder is built by looking up the views, the row is bound,
        // and the holder is stored under the layout id so a later reuse can find it.
        if (convertView == null) {
            switch (type) {
                case HOME_VOUCHER:
                    UALogger.log(TAG, "(NULL) HOME_VOUCHER: " + position);
                    // Inflating with a null parent means the layout parameters of the root element
                    // are not applied, and the SuppressLint above silences the lint warning about
                    // this.
                    row = mInflater.inflate(R.layout.voucher_deal_list_item_alt, null);
                    holder = new ClientcardHolder(HOME_VOUCHER, row);
                    initHomeVoucher(position);
                    // A resource id is used as the tag key because View.setTag(int, Object) needs
                    // a key that is an application resource id.
                    row.setTag(R.layout.voucher_deal_list_item_alt, holder);
                    break;
                case LOYALTY_VOUCHER:
                    UALogger.log(TAG, "(NULL) LOYALTY_VOUCHER: " + position);
                    row = mInflater.inflate(R.layout.voucher_loyalty_list_item, null);
                    holder = new ClientcardHolder(LOYALTY_VOUCHER, row);
                    initLoyaltyVoucher(position);
                    row.setTag(R.layout.voucher_loyalty_list_item, holder);
                    break;
                case LOYALTY_DEAL:
                    UALogger.log(TAG, "(NULL) LOYALTY_DEAL: " + position);
                    row = mInflater.inflate(R.layout.deal_list_item, null);
                    holder = new ClientcardHolder(LOYALTY_DEAL, row);
                    initLoyaltyDeal(position);
                    row.setTag(R.layout.deal_list_item, holder);
                    break;
            }
        } else {
            // A recycled row of the same type already holds its holder under the same layout key,
            // so only the binder runs and no views are looked up again.
            row = convertView;
            switch (type) {
                case HOME_VOUCHER:
                    UALogger.log(TAG, "LOYALTY_DEAL: " + position);
                    holder = (ClientcardHolder) row.getTag(R.layout.voucher_deal_list_item_alt);
                    initHomeVoucher(position);
                    break;
                case LOYALTY_VOUCHER:
                    UALogger.log(TAG, "LOYALTY_VOUCHER: " + position);
                    holder = (ClientcardHolder) row.getTag(R.layout.voucher_loyalty_list_item);
                    initLoyaltyVoucher(position);
                    break;
                case LOYALTY_DEAL:
                    UALogger.log(TAG, "LOYALTY_DEAL: " + position);
                    holder = (ClientcardHolder) row.getTag(R.layout.deal_list_item);
                    initLoyaltyDeal(position);
                    break;
            }
        }

        return row;
    }

    /**
     * Drops the reference to the item array; getCount, getView and getItemViewType all use data,
     * so none of them should run after this call.
     */
    public void clear() {
        this.data = null;
    }

    private void initHomeVoucher(int position) {
        // The cast depends on getItemViewType having matched this position to DealVoucherItem.
        DealVoucherItem voucher = (DealVoucherItem) data[position];

        int contentBG = colourScheme.getListVoucherHomeBG();
        int contentFG = colourScheme.getListVoucherHomeFG();

        // Set item fields
        holder.rootLayout.setBackgroundColor(contentBG);

        // The image gets rounded corners of 8 and shows a placeholder until it loads, or the error
        // drawable if loading fails.
        Picasso.with(context)
                .load(voucher.getImageSource())
                .transform(new PicassoTransform.RoundedCornersTransformation(context, 8f))
                .error(R.drawable.image_error)
                .placeholder(R.drawable.image_placeholder)
                .into(holder.image);

        holder.title.setText(voucher.getName());
        holder.title.setTextColor(contentFG);

        // The views are made INVISIBLE rather than GONE, so they still take up space and the row
        // keeps the same layout as the other voucher rows.
        holder.expirationDate.setVisibility(View.INVISIBLE);
        holder.expirationDateTag.setVisibility(View.INVISIBLE);

        holder.barcodeWrapper.setVisibility(View.VISIBLE);
        // The barcode image has no placeholder or error drawable, so the view shows nothing until
        // the load succeeds.
        Picasso.with(context)
               .load(voucher.getBarcode())
               .into(holder.barcode);
    }

    private void initLoyaltyVoucher(int position) {
        LoyaltyVoucherItem voucher = (LoyaltyVoucherItem) data[position];

        int contentBG = colourScheme.getListVoucherLoyaltyBG();
        int contentFG = colourScheme.getListVoucherLoyaltyFG();

        // Set item fields
        holder.rootLayout.setBackgroundColor(contentBG);

        // Credits badge
        GradientDrawable badgeWrapperDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.client_card);
        // The drawable is mutated before it is changed, so that setting its colour does not reach
        // other drawables loaded from the same resource.
        badgeWrapperDrawable.mutate();
        // Setting a stroke of width 0 removes any border that the drawable resource defines.
        badgeWrapperDrawable.setStroke(0, 0);    // Border (in pixels, color)
        badgeWrapperDrawable.setColor(colourScheme.getListVoucherLoyaltyCreditsBG());
        holder.creditsLayout.setBackgroundDrawable(badgeWrapperDrawable);

        holder.title.setText(voucher.getName());
        holder.title.setTextColor(contentFG);

        // An expiration of -1 means there is no expiry date. Both branches set visibility, because
        // a recycled row may still show the state of the entry it held before.
        if(voucher.getExpiration() != -1) {
            holder.expirationDateTag.setText(uaLang.getString(UALanguage.UALang.clientcard_expire_label));
            holder.expirationDate.setText(getDate(voucher.getExpiration()));
            holder.expirationDate.setVisibility(View.VISIBLE);
            holder.expirationDateTag.setVisibility(View.VISIBLE);
        } else {
            holder.expirationDate.setVisibility(View.INVISIBLE);
            holder.expirationDateTag.setVisibility(View.INVISIBLE);
        }

        // Voucher barcode
        holder.barcodeWrapper.setVisibility(View.VISIBLE);
        Picasso.with(context)
               .load(voucher.getBarcode())
               .into(holder.barcode);

        // Credits badge
        holder.creditsTag.setText(uaLang.getString(UALanguage.UALang.clientcard_label_credits));
        holder.creditsTag.setTextColor(colourScheme.getListVoucherLoyaltyCreditsFG());
        // The credits are padded to at least three digits by formulateCredits.
        holder.credits.setText(formulateCredits(voucher.getCredits()));
        holder.credits.setTextColor(colourScheme.getListVoucherLoyaltyCreditsFG());
    }

    private void initLoyaltyDeal(int position) {
        DealItem deal = (DealItem) data[position];

        UALogger.log(TAG, "initLoyaltyDeal position: " + position + ", name: " + deal.getName());

        // Get item colours
        int contentBG = colourScheme.getListDealLoyaltyBG();
        int contentFG = colourScheme.getListDealLoyaltyFG();

        // Set item fields
        holder.rootLayout.setBackgroundColor(contentBG);

        // Credits badge
        GradientDrawable badgeWrapperDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.client_card);
        badgeWrapperDrawable.mutate();
        badgeWrapperDrawable.setStroke(0, 0);    // Border (in pixels, color)
        badgeWrapperDrawable.setColor(colourScheme.getListDealLoyaltyCreditsBG());
        holder.creditsLayout.setBackgroundDrawable(badgeWrapperDrawable);

        holder.title.setText(deal.getName());
        holder.title.setTextColor(contentFG);

        // An end of -1 is the same no-date marker used for vouchers. In this branch the label and
        // the date also take the deal's foreground colour.
        if(deal.getEnd() != -1){
            holder.expirationDateTag.setText(uaLang.getString(UALanguage.UALang.clientcard_expire_label));
            holder.expirationDateTag.setTextColor(contentFG);
            holder.expirationDate.setText(getDate(deal.getEnd()));
            holder.expirationDate.setTextColor(contentFG);
            holder.expirationDate.setVisibility(View.VISIBLE);
            holder.expirationDateTag.setVisibility(View.VISIBLE);
        } else {
            holder.expirationDate.setVisibility(View.INVISIBLE);
            holder.expirationDateTag.setVisibility(View.INVISIBLE);
        }

        // Credits badge
        holder.creditsTag.setText(uaLang.getString(UALanguage.UALang.clientcard_label_credits));
        holder.creditsTag.setTextColor(colourScheme.getListDealLoyaltyCreditsFG());
        holder.credits.setText(formulateCredits(deal.getCredits()));
        holder.credits.setTextColor(colourScheme.getListDealLoyaltyCreditsFG());

        // Purchase button
        GradientDrawable purchaseButtonDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.barcode_wrapper);
        // The button background is mutated for the same reason as the badge, so the colour is set
        // only on this copy.
        purchaseButtonDrawable.mutate();
        purchaseButtonDrawable.setColor(colourScheme.getListDealLoyaltyButtonBG());
        holder.purchaseLayout.setBackgroundDrawable(purchaseButtonDrawable);
        holder.purchaseText.setText(uaLang.getString(UALanguage.UALang.clientcard_voucher_button_purchase));
        holder.purchaseText.setTextColor(colourScheme.getListDealLoyaltyButtonFG());
    }

    /**
     * The checks run in this order and the first class that matches wins. An entry that is none of
     * the three classes gives -1.
     */
    public int getItemViewType(int position) {
        int type = -1;
        if(data[position] instanceof DealVoucherItem) {
            type = HOME_VOUCHER;
        } else if(data[position] instanceof LoyaltyVoucherItem) {
            type = LOYALTY_VOUCHER;
        } else if(data[position] instanceof DealItem) {
            type = LOYALTY_DEAL;
        }
        return type;
    }

    /**
     * Holds the views of one row. Each type fills only the fields that its layout has, and the
     * others stay null, so each binder touches only the fields that its own type fills.
     */
    private class ClientcardHolder {
        public RelativeLayout rootLayout;
        public RoundedImageView image;
        public RelativeLayout creditsLayout;
        public RelativeLayout purchaseLayout;
        public RelativeLayout barcodeWrapper;
        public ImageView barcode;
        public TextView creditsTag;
        public TextView purchaseText;
        public Impact credits;
        public TextView title;
        public TextView expirationDateTag;
        public TextView expirationDate;

        /**
         * The separate ifs are exclusive because the type is a single constant, so one lookup runs
         * at most.
         */
        public ClientcardHolder(int type, View view) {
            if(type == HOME_VOUCHER) {
                initHomeVoucher(view);
            }
            if(type == LOYALTY_VOUCHER) {
                initLoyaltyVoucher(view);
            }
            if(type == LOYALTY_DEAL) {
                initLoyaltyDeal(view);
            }
        }

        /**
         * The home layout has no credits badge or purchase button, so those fields stay null for
         * this type.
         */
        private void initHomeVoucher(View view) {
            rootLayout = (RelativeLayout) view.findViewById(R.id.vli_home_layout);
            image = (RoundedImageView) view.findViewById(R.id.vli_home_image);
            barcodeWrapper = (RelativeLayout) view.findViewById(R.id.vli_home_barcodeWrapper);
            barcode = (ImageView) view.findViewById(R.id.vli_home_barcode);
            title = (TextView) view.findViewById(R.id.vli_home_title);
            expirationDateTag = (TextView) view.findViewById(R.id.vli_home_expTag);
            expirationDate = (TextView) view.findViewById(R.id.vli_home_exp);
        }

        private void initLoyaltyVoucher(View view) {
            rootLayout = (RelativeLayout) view.findViewById(R.id.vli_loyalty_layout);
            creditsLayout = (RelativeLayout) view.findViewById(R.id.vli_loyalty_creditsBadge);
            barcodeWrapper = (RelativeLayout) view.findViewById(R.id.vli_loyalty_barcodeWrapper);
            barcode = (ImageView) view.findViewById(R.id.vli_loyalty_barcode);
            creditsTag = (TextView) view.findViewById(R.id.vli_loyalty_creditsTag);
            credits = (Impact) view.findViewById(R.id.vli_loyalty_credits);
            title = (TextView) view.findViewById(R.id.vli_loyalty_title);
            expirationDateTag = (TextView) view.findViewById(R.id.vli_loyalty_expTag);
            expirationDate = (TextView) view.findViewById(R.id.vli_loyalty_exp);
        }

        /**
         * The deal layout has no barcode or image, so the barcode fields and the image field stay
         * null for deal rows.
         */
        private void initLoyaltyDeal(View view) {
            rootLayout = (RelativeLayout) view.findViewById(R.id.dli_deal_layout);
            creditsLayout = (RelativeLayout) view.findViewById(R.id.dli_deal_creditsBadge);
            purchaseLayout = (RelativeLayout) view.findViewById(R.id.dli_deal_purchaseLayout);
            purchaseText = (TextView) view.findViewById(R.id.dli_deal_purchaseText);
            creditsTag = (TextView) view.findViewById(R.id.dli_deal_creditsTag);
            credits = (Impact) view.findViewById(R.id.dli_deal_credits);
            title = (TextView) view.findViewById(R.id.dli_deal_title);
            expirationDateTag = (TextView) view.findViewById(R.id.dli_deal_expTag);
            expirationDate = (TextView) view.findViewById(R.id.dli_deal_exp);
        }
    }

    /**
     * Left-pads credits with zeros to at least three digits: 7 becomes "007", 42 becomes "042",
     * 123 stays "123", and 1234 is shown in full as "1234".
     */
    private String formulateCredits(int credits) {
        String creditsResult;
        if(credits < 10) {
            creditsResult = "00" + credits;
        } else if(credits >= 10 && credits < 100) {
            creditsResult = "0" + credits;
        } else {
            creditsResult = "" + credits;
        }
        return creditsResult;
    }

    // @timestamp = in seconds
    private String getDate(long timestamp) {
        // timestamp returns in seconds, multiply by 1000 to get milliseconds
        Date date = new Date(1000 * timestamp);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // The device's default time zone decides the calendar day, so the same timestamp can show
        // a different date in another zone.
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }
}
