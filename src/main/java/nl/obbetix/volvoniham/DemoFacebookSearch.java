package nl.obbetix.volvoniham;

import android.app.Activity;

public class DemoFacebookSearch extends Activity {
}
