/*
 * Reads colours from a colour-scheme JSON object and turns each {r, g, b, a} node into an Android
 * colour int. Each colour getter walks a fixed key path from the root (splash, logo, header,
 * content or navigation, sometimes through button and active or inactive levels, ending at
 * background or foreground). If any key is missing or a value can't be read, the getter logs in
 * debug builds and returns opaque white. The element getters reuse the content colours, and getRgb
 * splits a colour int back into a channel map. Nothing is cached; every call reads the JSON again.
 */
package nl.obbetix.model;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import nl.obbetix.logging.UALogger;

import org.json.JSONObject;

public class ColorSchemeModel {
	/**
	 * Keys of the map returned by getRgb.
	 */
	public static final String RED = "red",
							   GREEN = "green",
							   BLUE = "blue";

	private static final String TAG = ColorSchemeModel.class.getName();

	/**
	 * Key of the scheme object inside a larger JSON; this class is handed the scheme object itself
	 * and never reads this key.
	 */
	protected static final String COLOUR_SCHEME = "colorscheme";

	/**
	 * BTN_ACTIVE and NAV_ACTIVE are the same string "active", and both inactive constants are
	 * "inactive". Button and navigation nodes therefore use the same state keys.
	 */
	private static final String	SPLASH = "splash",
								LOGO = "logo",
								HEADER = "header",
								CONTENT = "content",
								BACKGROUND = "background",
								FOREGROUND = "foreground",
								BUTTON = "button",
								NAVIGATION = "navigation",
								BTN_ACTIVE = "active",
								BTN_INACTIVE = "inactive",
								NAV_ACTIVE = "active",
								NAV_INACTIVE = "inactive";

	/**
	 * The object is kept by reference. If it is null, every getter throws internally and returns
	 * white.
	 */
	private JSONObject json;

	public ColorSchemeModel(Context context, JSONObject colourScheme) {
		this.json = colourScheme;
	}

	public int getSplashBGColour() {
		int colour;
		try {
			JSONObject splash = this.json.getJSONObject(SPLASH).getJSONObject(BACKGROUND);
			// a is a fraction scaled to 0..255 and truncated by the cast; r, g and b are used as
			// given, in argb's 0..255 range. Example: a 0.5, r 255, g 0, b 0 gives (int) 127.5 =
			// 127, so 0x7FFF0000; a 0.999 gives 254, not 255.
			colour = Color.argb((int) (splash.getDouble("a") * 255), splash.getInt("r"), splash.getInt("g"), splash.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			// White (0xFFFFFFFF) stands in for any failure, so a missing node can't be told apart
			// from a scheme that really is white.
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getLogoBGColour() {
		int colour;
		try {
			JSONObject logo = this.json.getJSONObject(LOGO).getJSONObject(BACKGROUND);
			// Same conversion as the splash getter, read from logo.background.
			colour = Color.argb((int) (logo.getDouble("a") * 255), logo.getInt("r"), logo.getInt("g"), logo.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getHeaderBGColour() {
		int colour;
		try {
			JSONObject headerBG = this.json.getJSONObject(HEADER).getJSONObject(BACKGROUND);
			// Reads header.background; all four channels, including a, must be present.
			colour = Color.argb((int) (headerBG.getDouble("a") * 255), headerBG.getInt("r"), headerBG.getInt("g"), headerBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getHeaderFGColour() {
		int colour;
		try {
			JSONObject headerFG = this.json.getJSONObject(HEADER).getJSONObject(FOREGROUND);
			// Foreground sits next to background under header. A missing foreground alone falls
			// back to white even when background is present.
			colour = Color.argb((int) (headerFG.getDouble("a") * 255), headerFG.getInt("r"), headerFG.getInt("g"), headerFG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getHeaderButtonActiveFGColour() {
		int colour;
		try {
			// Four levels deep (header.button.active.foreground); a missing level anywhere
			// triggers the white fallback.
			JSONObject headerFG = this.json.getJSONObject(HEADER).getJSONObject(BUTTON).getJSONObject(BTN_ACTIVE).getJSONObject(FOREGROUND);
			colour = Color.argb((int) (headerFG.getDouble("a") * 255), headerFG.getInt("r"), headerFG.getInt("g"), headerFG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getHeaderButtonInactiveFGColour() {
		int colour;
		try {
			// Same path as the active header button getter, with the inactive state key in place
			// of active.
			JSONObject headerFG = this.json.getJSONObject(HEADER).getJSONObject(BUTTON).getJSONObject(BTN_INACTIVE).getJSONObject(FOREGROUND);
			colour = Color.argb((int) (headerFG.getDouble("a") * 255), headerFG.getInt("r"), headerFG.getInt("g"), headerFG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getHeaderButtonActiveBGColour() {
		int colour;
		try {
			// Background counterpart of the active header button foreground.
			JSONObject headerBG = this.json.getJSONObject(HEADER).getJSONObject(BUTTON).getJSONObject(BTN_ACTIVE).getJSONObject(BACKGROUND);
			colour = Color.argb((int) (headerBG.getDouble("a") * 255), headerBG.getInt("r"), headerBG.getInt("g"), headerBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getHeaderButtonInactiveBGColour() {
		int colour;
		try {
			// Background counterpart of the inactive header button foreground.
			JSONObject headerBG = this.json.getJSONObject(HEADER).getJSONObject(BUTTON).getJSONObject(BTN_INACTIVE).getJSONObject(BACKGROUND);
			colour = Color.argb((int) (headerBG.getDouble("a") * 255), headerBG.getInt("r"), headerBG.getInt("g"), headerBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getContentBGColour() {
		int colour;
		try {
			JSONObject contentBG = this.json.getJSONObject(CONTENT).getJSONObject(BACKGROUND);
			// Also the source of both element background getters below.
			colour = Color.argb((int) (contentBG.getDouble("a") * 255), contentBG.getInt("r"), contentBG.getInt("g"), contentBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getContentBGColourNoAlpha() {
		int colour;
		try {
			JSONObject contentBG = this.json.getJSONObject(CONTENT).getJSONObject(BACKGROUND);
			// Reads no a, so the result is always opaque: r 10, g 20, b 30 gives 0xFF0A141E. A
			// missing a doesn't fail here, unlike in getContentBGColour.
			colour = Color.rgb(contentBG.getInt("r"), contentBG.getInt("g"), contentBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getContentFGColour() {
		int colour;
		try {
			JSONObject contentFG = this.json.getJSONObject(CONTENT).getJSONObject(FOREGROUND);
			// Also the source of both element foreground getters below.
			colour = Color.argb((int) (contentFG.getDouble("a") * 255), contentFG.getInt("r"), contentFG.getInt("g"), contentFG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}

	/**
	 * Active and inactive element colours both come from the content colours; the scheme has no
	 * separate element keys, so changing a content colour changes all four.
	 */
	public int getElemenActFGColour() {
		return this.getContentFGColour();
	}
	
	public int getElemenInactFGColour() {
		return this.getContentFGColour();
	}
	
	public int getElemenActBGColour() {
		return this.getContentBGColour();
	}
	
	public int getElemenInactBGColour() {
		return this.getContentBGColour();
	}
	
	public int getNavBGColour() {
		int colour;
		try {
			// Read directly under navigation, not under an active or inactive level.
			JSONObject navBG = this.json.getJSONObject(NAVIGATION).getJSONObject(BACKGROUND);
			colour = Color.argb((int) (navBG.getDouble("a") * 255), navBG.getInt("r"), navBG.getInt("g"), navBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getNavInacBGColour() {
		int colour;
		try {
			// Reads navigation.inactive.background; the key matches the one button nodes use.
			JSONObject navInacBG = this.json.getJSONObject(NAVIGATION).getJSONObject(NAV_INACTIVE).getJSONObject(BACKGROUND);
			colour = Color.argb((int) (navInacBG.getDouble("a") * 255), navInacBG.getInt("r"), navInacBG.getInt("g"), navInacBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getNavInacFGColour() {
		int colour;
		try {
			// Foreground counterpart of the inactive navigation background.
			JSONObject navInacFG = this.json.getJSONObject(NAVIGATION).getJSONObject(NAV_INACTIVE).getJSONObject(FOREGROUND);
			colour = Color.argb((int) (navInacFG.getDouble("a") * 255), navInacFG.getInt("r"), navInacFG.getInt("g"), navInacFG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}

	public int getNavActBGColour() {
		int colour;
		try {
			// Reads navigation.active.background.
			JSONObject navActBG = this.json.getJSONObject(NAVIGATION).getJSONObject(NAV_ACTIVE).getJSONObject(BACKGROUND);
			colour = Color.argb((int) (navActBG.getDouble("a") * 255), navActBG.getInt("r"), navActBG.getInt("g"), navActBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getNavActFGColour() {
		int colour;
		try {
			// Foreground counterpart of the active navigation background.
			JSONObject navActFG = this.json.getJSONObject(NAVIGATION).getJSONObject(NAV_ACTIVE).getJSONObject(FOREGROUND);
			colour = Color.argb((int) (navActFG.getDouble("a") * 255), navActFG.getInt("r"), navActFG.getInt("g"), navActFG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getButtDefaultFG() {
		int colour;
		try {
			// The default button state reads content.button.inactive, so default and inactive are
			// the same colour in the scheme.
			JSONObject defaultFG = this.json.getJSONObject(CONTENT).getJSONObject(BUTTON).getJSONObject(BTN_INACTIVE).getJSONObject(FOREGROUND);
			colour = Color.argb((int) (defaultFG.getDouble("a") * 255), defaultFG.getInt("r"), defaultFG.getInt("g"), defaultFG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	public int getButtDefaultBG() {
		int colour;
		try {
			// Background counterpart of the default button foreground.
			JSONObject defaultBG = this.json.getJSONObject(CONTENT).getJSONObject(BUTTON).getJSONObject(BTN_INACTIVE).getJSONObject(BACKGROUND);
			colour = Color.argb((int) (defaultBG.getDouble("a") * 255), defaultBG.getInt("r"), defaultBG.getInt("g"), defaultBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}

	public int getButtPressedBG() {
		int colour;
		try {
			// Pressed maps to the active state: content.button.active.background.
			JSONObject pressedBG = this.json.getJSONObject(CONTENT).getJSONObject(BUTTON).getJSONObject(BTN_ACTIVE).getJSONObject(BACKGROUND);
			colour = Color.argb((int) (pressedBG.getDouble("a") * 255), pressedBG.getInt("r"), pressedBG.getInt("g"), pressedBG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}

	public int getButtPressedFG() {
		int colour;
		try {
			// Foreground counterpart of the pressed button background.
			JSONObject pressedFG = this.json.getJSONObject(CONTENT).getJSONObject(BUTTON).getJSONObject(BTN_ACTIVE).getJSONObject(FOREGROUND);
			colour = Color.argb((int) (pressedFG.getDouble("a") * 255), pressedFG.getInt("r"), pressedFG.getInt("g"), pressedFG.getInt("b"));
		} catch (Exception e) {
			///////////////////////////////// DO NOT CHANGE / NIET VERANDEREN /////////////////////////////////
			UALogger.logException(TAG, e);
			colour = android.graphics.Color.WHITE;
		}
		
		return colour;
	}
	
	/**
	 * The alpha byte is dropped; 0xFF3366CC gives red 51, green 102, blue 204. The 0xFF mask also
	 * clears the sign bits that the arithmetic shift leaves on a negative int.
	 */
	public HashMap<String, Integer> getRgb(int colorCode) {
		HashMap<String, Integer> rgb = new HashMap<String, Integer>();
		
		int red, green, blue;
		
		red = (colorCode >> 16) & 0xFF;
		green = (colorCode >> 8) & 0xFF;
		blue = (colorCode >> 0) & 0xFF;
		
		rgb.put(RED, red);
		rgb.put(GREEN, green);
		rgb.put(BLUE, blue);
		
		return rgb;
	}
	
}
