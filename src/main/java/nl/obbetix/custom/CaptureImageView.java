package nl.obbetix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The watermark overlay over the camera preview (capture unit). It is an ImageView that Picasso
 * loads the watermark into; the camera merges its drawable, scaled to its measured size, onto the
 * photo.
 */
public class CaptureImageView extends ImageView {

    /**
     * The only constructor takes layout attributes, as inflation from XML passes them.
     */
    public CaptureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
