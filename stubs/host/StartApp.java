package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): under Robolectric, with the stand-ins of this folder in place
 * and a lock stand-in in range, starts the app from its launcher entry and prints what the first
 * screen shows: its title, its texts and its controls, enabled or not.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public final Host host = new Host();

    @Test
    public void start() {
        host.lockInRange(1);
        Activity activity = host.launch();
        StringBuilder out = new StringBuilder("\n== ").append(activity.getClass().getSimpleName()).append(" ==\n");
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            out.append("title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        }
        describe(activity.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
            String html = URLDecoder.decode(shadowOf((WebView) view).getLastLoadData().data, StandardCharsets.UTF_8);
            out.append("page: ").append(html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            boolean control = view.isClickable() || view instanceof CompoundButton;
            out.append(control ? "control: " : "text: ").append(((TextView) view).getText());
            out.append(control ? (view.isEnabled() ? " [enabled]" : " [disabled]") : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
