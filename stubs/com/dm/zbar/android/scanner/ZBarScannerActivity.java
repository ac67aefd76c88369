/* Stand-in for ZBarScannerActivity (com.dm.zbar.android.scanner, the ZBar scanner of dm77's library, not served):
 * a camera scanner device that scans what it is given. The text comes from the intent's String extra SCAN_INPUT,
 * else from the static nextScan (set by a test; used once, then cleared). With a text it finishes at once with
 * RESULT_OK and an Intent carrying SCAN_RESULT = that text; without one it finishes with RESULT_CANCELED.
 * Written from the app's callers (UAFragClientcardRegistered). The package's R.java is the first commit's own. */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {

	/** Extra (int[]) of the symbol types to scan; the stand-in reads every text. */
	public static final String SCAN_MODES = "SCAN_MODES";
	/** Result extra (String): the scanned text. */
	public static final String SCAN_RESULT = "SCAN_RESULT";
	/** Extra (String) for tests and demos: the text in front of the camera. */
	public static final String SCAN_INPUT = "scan_input";

	/** For tests: the text the next scan reads when the intent has no SCAN_INPUT; cleared when used. */
	public static String nextScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String text = getIntent() == null ? null : getIntent().getStringExtra(SCAN_INPUT);
		if (text == null) {
			text = nextScan;
			nextScan = null;
		}

		if (text != null) {
			Intent result = new Intent();
			result.putExtra(SCAN_RESULT, text);
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Finishes at once without a camera, unlike ZBar's scanner.
		finish();
	}
}
