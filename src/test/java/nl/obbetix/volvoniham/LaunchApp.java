/*
 * Drives the app through its start-up screens under Robolectric, taking one step per system
 * property, and after each step prints the visible text of the screen and writes a PNG of it.
 * launch moves from Demo to SplashScreen to Template, building each activity from the intent the
 * previous one started. It stops early when no next activity was started or a property the step
 * needs is absent. show prints the window's view tree through print, then the newest dialog if it
 * is showing, then renders the decor view into target/screens/<name>.png.
 */
package nl.obbetix.volvoniham;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README), not a test: starts the API server stand-in and the app under
 * Robolectric as a user does, prints what each screen shows and writes a PNG of it to
 * target/screens/. Properties: app.build (demo or enterprise), app.code (typed in Demo, then
 * Start), app.pick (the instance tapped in the enterprise picker), app.open (a drawer entry).
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        // Only the exact value enterprise selects that build; a missing or different app.build
        // runs the demo path.
        boolean enterprise = "enterprise".equals(System.getProperty("app.build"));
        if (enterprise) {
            // Set before Demo is built, so that activity and the ones after it load resources for
            // the mcc999 qualifier.
            RuntimeEnvironment.setQualifiers("mcc999");
        }
        Activity demo = Robolectric.buildActivity(Demo.class).setup().get();
        settle(300);
        show("demo", demo);
        Activity screen = demo;
        // Defaults to empty, so a demo run without app.code ends right after the first screen.
        String code = System.getProperty("app.code", "");
        if (!enterprise) {
            if (code.isEmpty()) {
                return;
            }
            ((EditText) demo.findViewById(R.id.demo_form_code)).setText(code);
            demo.findViewById(R.id.demo_btn_start).performClick();
            settle(3000);
            show("demo-start", demo);
            // peek leaves the intent queued, so the getNextStartedActivity call below still takes
            // it.
            if (shadowOf(demo).peekNextStartedActivity() == null) {
                return;
            }
        }
        // The enterprise path skips the code steps, so here it relies on Demo having started the
        // splash by itself.
        SplashScreen splash = launch(SplashScreen.class, shadowOf(demo).getNextStartedActivity());
        settle(3000);
        show("splash", splash);
        // The picker grid is used only when the splash started nothing and app.pick is set.
        if (shadowOf(splash).peekNextStartedActivity() == null && System.getProperty("app.pick") != null) {
            android.widget.GridView grid = (android.widget.GridView) splash.findViewById(R.id.locations_list_view);
            // app.pick serves as the child index and also as the position and id passed to the
            // click. A value that is not a number throws NumberFormatException.
            int pick = Integer.parseInt(System.getProperty("app.pick"));
            grid.performItemClick(grid.getChildAt(pick), pick, pick);
            // The pick goes back through Demo, which starts a fresh splash; the next intent read
            // below comes from that second splash.
            Demo again = launch(Demo.class, shadowOf(splash).getNextStartedActivity());
            splash = launch(SplashScreen.class, shadowOf(again).getNextStartedActivity());
            settle(3000);
        }
        // With no next intent, the run ends after the splash.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            return;
        }
        screen = launch(Template.class, next);
        settle(2000);
        show("template", screen);
        String open = System.getProperty("app.open");
        if (open != null && !open.isEmpty()) {
            openUnit(screen, open);
            settle(3000);
            show("unit", screen);
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("=== " + name + ": " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        // Only the newest dialog is checked, and only while it is showing, so a dismissed earlier
        // dialog is not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 because createBitmap rejects zero sizes, so a window that was
        // never laid out gives a 1x1 image.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // The quality of 100 has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  (picture: " + file.getPath() + ")");
    }

    /**
     * Walks the tree depth first with one fixed indent, so nesting is not shown, and an invisible
     * or gone view is skipped together with its whole subtree. A TextView with only a hint prints
     * the hint in parentheses, one with neither prints nothing, and newlines become spaces so each
     * view stays on one line.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().toString().trim();
            String hint = t.getHint() == null ? "" : t.getHint().toString();
            if (!text.isEmpty() || !hint.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + (text.isEmpty() ? "(" + hint + ")" : text.replace('\n', ' ')));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent);
            }
        }
    }
}
