/* Stand-in for ZBar's Symbol (net.sourceforge.zbar.Symbol, not served): the symbol type codes the app passes to the
 * scanner. Written from the app's callers (UAFragClientcardRegistered). */
package net.sourceforge.zbar;

public class Symbol {

	/**
	 * Only this type code is defined here; ZBar's own Symbol also defines the other barcode types.
	 */
	public static final int QRCODE = 64;

	private Symbol() {
	}
}
