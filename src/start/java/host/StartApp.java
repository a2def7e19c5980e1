/*
 * Drives the app's start path under Robolectric through AppHost, which brings up the provisioning
 * server, the VPN service and the domain setting before any screen opens. The single test stores
 * the account in the default shared preferences and opens the launcher's welcome activity. It
 * clicks next until that activity finishes, then starts the recorded dashboard start and waits
 * until its server list fills or a toast appears. print and collect walk the view tree depth first
 * and gather the visible, non-empty texts. The laid-out dashboard is drawn into a bitmap and
 * written out as a PNG.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.very_vpn.R;
import com.mirelin.NewDashboard.ConnectActivity;
import com.mirelin.NewDashboard.WelcomeActivity;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, as a user would: the account given as
 * -Dvpn.user and -Dvpn.password is stored where the settings screen stores it, the launcher
 * opens, its slides are passed, and the dashboard fetches its servers from the provisioning
 * stand-in. Prints what each screen shows and saves the dashboard to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final AppHost host = new AppHost();
        // Committed synchronously before the first screen is created; without the system
        // properties both values fall back to demo.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("pref_key_vpn_username", System.getProperty("vpn.user", "demo"))
                .putString("pref_key_password", System.getProperty("vpn.password", "demo")).commit();

        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        WelcomeActivity welcome = host.start(WelcomeActivity.class, launch);
        Button next = welcome.findViewById(R.id.btn_next);
        // Each pass prints the current slide, clicks next and drains the main looper so the
        // click's work runs; the loop ends only once next makes the welcome activity finish.
        while (!welcome.isFinishing()) {
            print("Welcome", welcome.getWindow().getDecorView());
            next.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The welcome screen only records the dashboard start, so startRecorded looks for that
        // intent and starts it, failing after 20 s if it never comes.
        final ConnectActivity dashboard = host.startRecorded(ConnectActivity.class);
        final RecyclerView list = dashboard.findViewById(R.id.list_view_server_list);
        AppHost.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // A toast also ends the wait, so a failed provisioning returns at once instead of
                // timing out.
                return list.getAdapter().getItemCount() > 0 || shadowOf(host.app).getShownToasts().size() > 0;
            }
        });
        View window = dashboard.getWindow().getDecorView();
        // Measured and laid out at exactly 480 by 800, the size of the bitmap below, so the
        // drawing fills it.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        print("Dashboard", window);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Relative path, so the PNG goes under target in the working directory, which must exist
        // or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/dashboard.png");
        host.stop();
    }

    private static void print(String screen, View root) {
        StringBuilder texts = new StringBuilder("== " + screen + ":");
        collect(root, texts);
        System.out.println(texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are listed; empty texts add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
