package nl.obbetix.share;

import android.app.Activity;

public class UATwitter extends Activity {
}
