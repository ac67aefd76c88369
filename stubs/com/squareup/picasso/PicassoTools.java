/* Stand-in for PicassoTools (com.squareup.picasso.PicassoTools, a helper that is not part of Picasso 2.5.2 and not
 * served): empties a Picasso instance's memory cache through its package-private field, so it has to sit in
 * Picasso's package. Written from the app's callers (UAFragCaptureCamera, UAFragCapturePreview). */
package com.squareup.picasso;

public class PicassoTools {

	private PicassoTools() {
	}

	public static void clearCache(Picasso p) {
		p.cache.clear();
	}
}
