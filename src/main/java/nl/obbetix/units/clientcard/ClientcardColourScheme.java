/*
 * Turns a colour scheme JSON string into packed Android ARGB ints for the clientcard screens, one
 * public getter per UI element. The constructor parses the string once into a root object, and
 * each getter walks a fixed key path from that root down to a colour object with "a", "r", "g" and
 * "b" keys, which parseColour converts through getColour. Top-level sections (card, credits, qr,
 * list, detail, footer) are fetched by private helpers that cache the section object in a field
 * after the first successful lookup. Any failure along a path is logged through UALogger and
 * swallowed, and the getter returns -1 instead of throwing.
 */
package nl.obbetix.units.clientcard;

import android.content.Context;
import android.graphics.Color;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the colours for the clientcard and clientcard details from a colour scheme JSON.
 * Every getter returns -1 when the colour can't be read.
 */
public class ClientcardColourScheme {

    private static final String TAG = ClientcardColourScheme.class.getName();

    /**
     * Keys inside a single colour object: "a" is read as a double alpha fraction and "r", "g", "b"
     * as integer channels, all by parseColour.
     */
    private static final String CC_CS_A = "a";
    private static final String CC_CS_R = "r";
    private static final String CC_CS_G = "g";
    private static final String CC_CS_B = "b";

    private static final String CC_CS_BACKGROUND = "background";
    private static final String CC_CS_FOREGROUND = "foreground";

    /**
     * Root of the parsed scheme; stays null if the constructor failed to parse, in which case
     * every lookup below hits a NullPointerException that is caught and logged, so every getter
     * returns -1.
     */
    private JSONObject ccsJson;

    /**
     * Section keys are looked up relative to their parent object, so CC_CS_CREDITS and
     * CC_CS_FOOTER_CREDITS can share the value "credits": one is read from the root, the other
     * from inside the footer object.
     */
    private static final String CC_CS_SEPARATOR = "separator";
    private static final String CC_CS_CARD = "card";
    private static final String CC_CS_CREDITS = "credits";
    private static final String CC_CS_LABEL = "label";
    private static final String CC_CS_QR = "qr";
    private static final String CC_CS_LIST = "list";
    private static final String CC_CS_DETAIL = "detail";
    private static final String CC_CS_FOOTER = "footer";
    private static final String CC_CS_FOOTER_CREDITS = "credits";
    private static final String CC_CS_FOOTER_BTN = "button";
    /**
     * Lazily filled caches for the top-level sections; each is set only when its lookup succeeds,
     * so a missing section leaves the field null and every later call retries the lookup and logs
     * the failure again.
     */
    private JSONObject cc_card;
    private JSONObject cc_credits;
    private JSONObject cc_qr;
    private JSONObject cc_list;
    private JSONObject cc_detail;
    private JSONObject cc_footer;




    /**
     * Parsing happens here only once; the getters never reparse the string.
     */
    public ClientcardColourScheme(Context context, String ccsJsonString)
    {
        try {
            // A malformed or null string is logged rather than thrown, leaving ccsJson null as
            // described on the field.
            ccsJson = new JSONObject(ccsJsonString);
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Reads the root-level "background" object directly, without any section cache.
     */
    public int getBGColour(){
        int bgColour = -1;

        try {
            bgColour = parseColour( ccsJson.getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return bgColour;
    }

    /**
     * Same pattern as getBGColour, for the root-level "separator" object.
     */
    public int getSeparatorColour(){
        int separatorColour = -1;

        try {
            separatorColour = parseColour( ccsJson.getJSONObject(CC_CS_SEPARATOR) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return separatorColour;
    }

    public int getCardBGColour() {
        int cardBGColour = -1;

        try {
            // The helper is called twice, but after the first call the card object is cached, so
            // the second call returns the same object without a new lookup.
            if( getCardJsonObj() != null )
                cardBGColour = parseColour( getCardJsonObj().getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return cardBGColour;
    }

    public int getCardFGColour() {
        int cardFGColour = -1;

        try {
            if( getCardJsonObj() != null )
                cardFGColour = parseColour( getCardJsonObj().getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return cardFGColour;
    }

    /**
     * Returns the root "card" object, or null if it is missing or the root failed to parse.
     */
    private JSONObject getCardJsonObj(){
        JSONObject cardJson = null;


        try {
            // The cache is consulted before the root so repeated card getters do only one JSON
            // lookup once it succeeds.
            if( this.cc_card == null ) {
                this.cc_card = ccsJson.getJSONObject(CC_CS_CARD);
            }
            cardJson = this.cc_card;

        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return cardJson;
    }

    /**
     * Reads "credits" then "background"; the credits object comes from the cache shared with the
     * other credits getters.
     */
    public int getCreditsBGColour() {
        int creditsBGColour = -1;

        try {
            if( getCreditsJsonObj() != null )
                creditsBGColour = parseColour( getCreditsJsonObj().getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return creditsBGColour;
    }

    public int getCreditsFGColour() {
        int creditsFGColour = -1;

        try {
            if( getCreditsJsonObj() != null )
                creditsFGColour = parseColour( getCreditsJsonObj().getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return creditsFGColour;
    }

    /**
     * The null check covers only the credits object; if it lacks a "label" entry, getCreditsLabel
     * returns null and the chained call throws a NullPointerException that the catch turns into
     * -1.
     */
    public int getCreditsLabelBGColour(){
        int creditsLabelBGColour = -1;

        try {
            if( getCreditsJsonObj() != null )
                creditsLabelBGColour = parseColour( getCreditsLabel().getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return creditsLabelBGColour;
    }

    public int getCreditsLabelFGColour(){
        int creditsLabelFGColour = -1;

        try {
            if( getCreditsJsonObj() != null )
                creditsLabelFGColour = parseColour( getCreditsLabel().getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return creditsLabelFGColour;
    }


    /**
     * The label object is not cached, so every label getter repeats the "label" lookup inside the
     * cached credits object.
     */
    private JSONObject getCreditsLabel(){
        JSONObject creditsLabelJson = null;

        try {
            if( getCreditsJsonObj() != null )
                creditsLabelJson = getCreditsJsonObj().getJSONObject(CC_CS_LABEL);
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return creditsLabelJson;
    }

    /**
     * Same lazy caching as getCardJsonObj, for the root "credits" section.
     */
    private JSONObject getCreditsJsonObj(){
        JSONObject creditsJson = null;

        try {
            if( this.cc_credits == null )
                this.cc_credits = ccsJson.getJSONObject(CC_CS_CREDITS);
            creditsJson = this.cc_credits;
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return creditsJson;
    }

    public int getQrBGColour(){
        // optJSONObject returns null instead of throwing when the key is missing; parseColour then
        // fails on the null object, logs it and returns -1, which is why these two getters need no
        // try block of their own.
        return ( getQrJsonObj() != null ? parseColour( getQrJsonObj().optJSONObject(CC_CS_BACKGROUND) ) : -1);
    }

    public int getQrFGColour(){
        return ( getQrJsonObj() != null ? parseColour( getQrJsonObj().optJSONObject(CC_CS_FOREGROUND) ) : -1);
    }

    /**
     * Same lazy caching as the other section helpers, for the root "qr" section.
     */
    private JSONObject getQrJsonObj(){
        JSONObject qrJson = null;

        try {
            if( this.cc_qr == null )
                this.cc_qr = ccsJson.getJSONObject(CC_CS_QR);
            qrJson = this.cc_qr;
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return qrJson;
    }

    /**
     * Keys below list/voucher; "loyalty" holds its own background/foreground plus a nested
     * "credits" colour pair.
     */
    private static final String CC_CS_LIST_VOUCHER = "voucher";
    private static final String CC_CS_LIST_VOUCHER_HOME = "home";
    private static final String CC_CS_LIST_VOUCHER_LOYALTY = "loyalty";
    private static final String CC_CS_LIST_VOUCHER_LOYALTY_CREDITS = "credits";

    /**
     * Only JSONException is caught here, so if getListJsonObj returns null the
     * NullPointerException escapes to the calling getter, whose catch (Exception) turns it into
     * -1.
     */
    private JSONObject getListVoucher() {
        JSONObject cc_list_voucher = null;
        try {
            cc_list_voucher = getListJsonObj().getJSONObject(CC_CS_LIST_VOUCHER);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return cc_list_voucher;
    }

    public int getListVoucherHomeBG() {
        int bg = -1;
        try {
            // Path taken: list, then voucher, then home, then background; a missing key at any
            // level ends in -1.
            bg = parseColour( getListVoucher().getJSONObject(CC_CS_LIST_VOUCHER_HOME).getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return bg;

    }
    public int getListVoucherHomeFG() {
        int fg = -1;
        try {
            fg = parseColour( getListVoucher().getJSONObject(CC_CS_LIST_VOUCHER_HOME).getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return fg;
    }

    public int getListVoucherLoyaltyBG() {
        int bg = -1;
        try {
            bg = parseColour( getListVoucher().getJSONObject(CC_CS_LIST_VOUCHER_LOYALTY).getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return bg;

    }
    public int getListVoucherLoyaltyFG() {
        int fg = -1;
        try {
            fg = parseColour( getListVoucher().getJSONObject(CC_CS_LIST_VOUCHER_LOYALTY).getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return fg;
    }

    public int getListVoucherLoyaltyCreditsBG() {
        int bg = -1;
        try {
            // Three levels below the voucher object: loyalty, then credits, then background; the
            // foreground variant below follows the same path.
            bg = parseColour( getListVoucher().getJSONObject(CC_CS_LIST_VOUCHER_LOYALTY).getJSONObject(CC_CS_LIST_VOUCHER_LOYALTY_CREDITS).getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return bg;
    }
    public int getListVoucherLoyaltyCreditsFG() {
        int fg = -1;
        try {
            fg = parseColour( getListVoucher().getJSONObject(CC_CS_LIST_VOUCHER_LOYALTY).getJSONObject(CC_CS_LIST_VOUCHER_LOYALTY_CREDITS).getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return fg;
    }

    /**
     * Keys below list/deal; the deal "loyalty" object carries nested "credits" and "button" colour
     * pairs.
     */
    private static final String CC_CS_LIST_DEAL = "deal";
    private static final String CC_CS_LIST_DEAL_LOYALTY = "loyalty";
    private static final String CC_CS_LIST_DEAL_LOYALTY_CREDITS = "credits";
    private static final String CC_CS_LIST_DEAL_LOYALTY_BUTTON = "button";

    /**
     * Unlike getListVoucher this catches every exception and returns null, and the caller then
     * fails with a NullPointerException that its own catch converts to -1.
     */
    private JSONObject getListDeal() {
        JSONObject cc_list_deal = null;
        try {
            cc_list_deal = getListJsonObj().getJSONObject(CC_CS_LIST_DEAL);
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return cc_list_deal;
    }

    public int getListDealLoyaltyBG() {
        int bg = -1;
        try {
            bg = parseColour( getListDeal().getJSONObject(CC_CS_LIST_DEAL_LOYALTY).getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return bg;

    }
    public int getListDealLoyaltyFG() {
        int fg = -1;
        try {
            fg = parseColour( getListDeal().getJSONObject(CC_CS_LIST_DEAL_LOYALTY).getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return fg;
    }

    public int getListDealLoyaltyCreditsBG() {
        int bg = -1;
        try {
            bg = parseColour( getListDeal().getJSONObject(CC_CS_LIST_DEAL_LOYALTY).getJSONObject(CC_CS_LIST_DEAL_LOYALTY_CREDITS).getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return bg;
    }
    public int getListDealLoyaltyCreditsFG() {
        int fg = -1;
        try {
            fg = parseColour( getListDeal().getJSONObject(CC_CS_LIST_DEAL_LOYALTY).getJSONObject(CC_CS_LIST_DEAL_LOYALTY_CREDITS).getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return fg;
    }

    public int getListDealLoyaltyButtonBG() {
        int bg = -1;
        try {
            // Path taken: list, then deal, then loyalty, then button, then background.
            bg = parseColour( getListDeal().getJSONObject(CC_CS_LIST_DEAL_LOYALTY).getJSONObject(CC_CS_LIST_DEAL_LOYALTY_BUTTON).getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return bg;
    }
    public int getListDealLoyaltyButtonFG() {
        int fg = -1;
        try {
            fg = parseColour( getListDeal().getJSONObject(CC_CS_LIST_DEAL_LOYALTY).getJSONObject(CC_CS_LIST_DEAL_LOYALTY_BUTTON).getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }
        return fg;
    }

    /**
     * Cached "list" section shared by both the voucher and the deal helpers.
     */
    private JSONObject getListJsonObj(){
        JSONObject listJson = null;

        try {
            if( this.cc_list == null )
                this.cc_list = ccsJson.getJSONObject(CC_CS_LIST);
            listJson = this.cc_list;
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return listJson;
    }

    public int getDetailBGColour() {
        int detailBGColour = -1;

        try {
            // A missing "detail" section makes the helper return null, so this check leaves the -1
            // default in place without an exception.
            if( getDetailJsonObj() != null )
                detailBGColour = parseColour( getDetailJsonObj().getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return detailBGColour;
    }

    public int getDetailFGColour() {
        int detailFGColour = -1;

        try {
            if( getDetailJsonObj() != null )
                detailFGColour = parseColour( getDetailJsonObj().getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return detailFGColour;
    }

    /**
     * Same lazy caching as the other section helpers, for the root "detail" section.
     */
    private JSONObject getDetailJsonObj(){
        JSONObject detailJson = null;

        try {
            if( this.cc_detail == null )
                this.cc_detail = ccsJson.getJSONObject(CC_CS_DETAIL);

            detailJson = this.cc_detail;
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return detailJson;
    }

    /**
     * Reads the background directly inside the cached "footer" object, not inside one of its
     * children.
     */
    public int getFooterBGColour(){
        int footerBG = -1;

        try {
            if( getFooterJsonObj() != null )
                footerBG = parseColour( getFooterJsonObj().getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return footerBG;
    }

    public int getFooterButtonBGColour(){
        int footerButtonBGColour = -1;

        try {
            if( getFooterButtonJsonObj() != null )
                footerButtonBGColour = parseColour( getFooterButtonJsonObj().getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return footerButtonBGColour;
    }

    public int getFooterButtonFGColour(){
        int footerButtonFGColour = -1;

        try {
            if( getFooterButtonJsonObj() != null )
                footerButtonFGColour = parseColour( getFooterButtonJsonObj().getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return footerButtonFGColour;

    }

    /**
     * The footer "button" child is not cached and is looked up again on every call; null if the
     * footer or the button entry is missing.
     */
    private JSONObject getFooterButtonJsonObj(){
        JSONObject footerButtonJson = null;

        try {
            if( getFooterJsonObj() != null )
                footerButtonJson = getFooterJsonObj().getJSONObject(CC_CS_FOOTER_BTN);

        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return footerButtonJson;
    }

    public int getFooterCreditsBGColour(){
        int footerCreditsBGColour = -1;

        try {
            if( getFooterCreditsJsonObj() != null )
                footerCreditsBGColour = parseColour( getFooterCreditsJsonObj().getJSONObject(CC_CS_BACKGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return footerCreditsBGColour;
    }

    public int getFooterCreditsFGColour(){
        int footerCreditsFGColour = -1;

        try {
            if( getFooterCreditsJsonObj() != null )
                footerCreditsFGColour = parseColour( getFooterCreditsJsonObj().getJSONObject(CC_CS_FOREGROUND) );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return footerCreditsFGColour;
    }

    /**
     * Mirrors getFooterButtonJsonObj for the footer "credits" child; this key is resolved inside
     * the footer, not at the root.
     */
    private JSONObject getFooterCreditsJsonObj(){
        JSONObject footerCreditsJson = null;

        try {
            if( getFooterJsonObj() != null )
                footerCreditsJson = getFooterJsonObj().getJSONObject(CC_CS_FOOTER_CREDITS);

        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return footerCreditsJson;
    }

    private JSONObject getFooterJsonObj(){
        JSONObject footerJson = null;

        try {
            if( this.cc_footer == null )
                this.cc_footer = ccsJson.getJSONObject(CC_CS_FOOTER);
            footerJson = this.cc_footer;
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return footerJson;
    }


    /**
     * A null object or a missing or non-numeric "a", "r", "g" or "b" key makes the
     * getDouble/getInt calls throw, which is logged and leaves the -1 result. Note that opaque
     * white (a 1, r/g/b 255) packs to 0xFFFFFFFF, which is also -1 as an int.
     */
    private int parseColour( JSONObject colourObj ){
        int colour = -1;

        try {
            colour = getColour(
                    colourObj.getDouble(CC_CS_A),
                    new int[]{
                            colourObj.getInt(CC_CS_R),
                            colourObj.getInt(CC_CS_G),
                            colourObj.getInt(CC_CS_B)
                    }
            );
        } catch ( Exception e ){
            UALogger.logException(TAG, e);
        }

        return colour;
    }

    // Alpha is given as a fraction between 0 and 1
    private int getColour( double alpha, int[] rgb ){
        // The alpha fraction is scaled to 0–255 and truncated toward zero, then packed as
        // 0xAARRGGBB. For example a 0.5 with r 255, g 0, b 0 gives 255 * 0.5 = 127.5, truncated to
        // 127, so the result is 0x7FFF0000.
        return Color.argb((int)(255 * alpha), rgb[0], rgb[1], rgb[2]);
    }

}
