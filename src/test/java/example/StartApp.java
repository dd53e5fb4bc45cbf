/*
 * Walks the launch through a chain of Robolectric activity controllers: the session list, then the
 * agreement screen only when the list starts another activity on setup, then the session screen
 * built from the intent that a row click starts. show, texts and collect print what a window shows
 * by walking its view tree. find walks the same tree to locate the row to tap.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symbol.remotedesktop.R;
import com.symbol.remotedesktop.activities.EulaActivity;
import com.symbol.remotedesktop.activities.SessionSelectionActivity;
import com.welnenia.freerdpcore.presentation.SessionActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a device would, Robolectric playing the device: grants the permissions a
 * person grants, puts the given MotoRDP.xml where an administrator puts it, starts the launcher
 * and prints what the screens show; given a session name it taps that row. Started by the README's
 * command (-Dconfig=FILE, optional -Dsession=NAME); `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so permission checks made while the activities set
        // up already see them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Without -Dconfig the property is null and Paths.get throws; REPLACE_EXISTING overwrites
        // a file left by an earlier run instead of failing with FileAlreadyExistsException.
        Files.copy(Paths.get(System.getProperty("config")), new File(app.getExternalFilesDir(""), "MotoRDP.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        ActivityController<SessionSelectionActivity> list = Robolectric.buildActivity(SessionSelectionActivity.class).setup();
        // Takes and consumes the next intent the list started during setup; any such intent is
        // treated as the agreement screen, whatever it targets.
        Intent eulaIntent = shadowOf(list.get()).getNextStartedActivity();
        if (eulaIntent != null) {
            // first run: the person reads the agreement, ticks "I agree" and taps Next
            list.pause().stop();
            EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
            show("Agreement", eula.getWindow().getDecorView());
            eula.findViewById(R.id.chkAgree).performClick();
            eula.findViewById(R.id.tvNext).performClick();
            shadowOf(list.get()).receiveResult(eulaIntent, shadowOf(eula).getResultCode(), null);
            list.restart().resume();
        }
        ShadowLooper.idleMainLooper();
        show("Session list", list.get().getWindow().getDecorView());

        String session = System.getProperty("session", "");
        if (session.isEmpty()) {
            return;
        }
        // Matches the first TextView, in depth-first order, whose text equals the name exactly;
        // the click goes to that TextView itself.
        View row = find(list.get().getWindow().getDecorView(), session);
        if (row == null) {
            System.out.println("No session named " + session);
            return;
        }
        row.performClick();
        Intent sessionIntent = shadowOf(list.get()).getNextStartedActivity();
        SessionActivity screen = Robolectric.buildActivity(SessionActivity.class, sessionIntent).setup().get();
        String last = "";
        // Up to 150 rounds, each advancing the main looper's clock by 100 ms and sleeping 50 ms so
        // other threads can progress; it stops early once the screen is destroyed. Example: a
        // dialog for 10 rounds and then an 800x600 desktop prints just two lines, since only a
        // non-empty state differing from the last one printed is printed.
        for (int i = 0; i < 150 && !screen.isDestroyed(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View sessionView = screen.findViewById(R.id.sessionView);
            // A showing dialog takes precedence over the desktop, and the size is reported only
            // once layout has given the view a width.
            String now = (dialog != null && dialog.isShowing()) ? "Dialog: " + texts(dialog.getWindow().getDecorView())
                    : sessionView != null && sessionView.getWidth() > 0
                    ? "Desktop: " + sessionView.getWidth() + "x" + sessionView.getHeight() : "";
            if (!now.equals(last) && !now.isEmpty()) {
                System.out.println("Session screen - " + now);
                last = now;
            }
        }
        if (screen.isFinishing()) {
            System.out.println("The session screen closes itself: the app runs only on its vendor's devices"
                    + " (Build.MANUFACTURER), and nothing here sets the device maker to pass that check.");
        }
    }

    private static void show(String title, View root) {
        // Idles first so pending UI work is done before reading; the dialog is printed separately
        // because it has its own window outside root, and only while showing, as getLatestDialog
        // can return a dismissed one.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(title + ": " + texts(root));
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }

    /** The texts of the visible TextViews under root, in layout order. */
    private static String texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View find(View view, String text) {
        // Unlike collect, this ignores visibility, so a hidden TextView with the same text can
        // match; null means no TextView matched.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
