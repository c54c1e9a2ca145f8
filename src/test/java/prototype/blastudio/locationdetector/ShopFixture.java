/*
 * Base for the Robolectric tests: a fresh stub server per test, the app's base URL aimed at it,
 * and helpers that sign in, scan, enter quantities and read views. Volley does network work on
 * background threads and delivers on the main looper, so every wait goes through await, which
 * idles the looper repeatedly until a condition holds; toasts, rows and finishing activities are
 * all awaited this way.
 */
package prototype.blastudio.locationdetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import prototype.blastudio.locationdetector.model.Constans;
import prototype.blastudio.locationdetector.view.MainActivity;
import prototype.blastudio.locationdetector.view.UserLoginActivity;
import stubs.ShopApiStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stub server for each test, points Constans.URL at it and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopFixture {
    /**
     * IMEIs the stub knows; by the totals the tests expect, the first sells at 1,750,000 and the
     * second at 2,599,000.
     */
    protected static final String IMEI_A10 = "356938035643817";
    protected static final String IMEI_REDMI_NOTE = "868123030045671";
    protected ShopApiStub stub;
    /**
     * This is the same package-named file that SharedPreference opens, so a test can see what the
     * app stored.
     */
    protected SharedPreferences preferences;

    @Before
    public void startStub() throws Exception {
        stub = new ShopApiStub(0);
        // Constans.URL is static and set before any screen is built, so every request in the test
        // reaches this stub.
        Constans.URL = "http://127.0.0.1:" + stub.port();
        Context app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @After
    public void stopStub() {
        // Each test starts a new stub, so changes made to its lists do not carry over.
        stub.stop();
    }

    /** Opens the launcher, which sends a user with no token to sign in, and signs sales1 in. */
    protected MainActivity openForm() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher, lacking a token, has started sign-in; that intent is replayed to build the
        // sign-in screen.
        return signIn(Robolectric.buildActivity(UserLoginActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get(), "rahasia1");
    }

    protected static MainActivity signIn(UserLoginActivity login, String password) {
        submitSignIn(login, password);
        // Sign-in finishes only on a status-200 reply, so this waits out the round trip; a refused
        // password would fail here on the timeout.
        await(login::isFinishing);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Types sales1 and the password into the sign-in screen and taps its button. */
    protected static void submitSignIn(UserLoginActivity login, String password) {
        type(login, R.id.username_edit, "sales1");
        type(login, R.id.password_edit, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Scans with the form's scan button; the capture activity hands back this result. */
    protected static void scan(MainActivity form, int resultCode, String contents, String format) {
        form.findViewById(R.id.scan_imei_button).performClick();
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
        // The capture activity is never run; its intent is taken from the queue and the result is
        // delivered straight to the form.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), resultCode, result);
    }

    /** Scans a CODE_128 code and sends the quantity with the dialog's Kirim. */
    protected static void scanItem(MainActivity form, String imei, String quantity) {
        scan(form, Activity.RESULT_OK, imei, "CODE_128");
        enterQuantity(quantity);
    }

    protected static void enterQuantity(String quantity) {
        // The newest alert dialog is the quantity prompt opened by the scan or list tap just
        // before.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.number_input)).setText(quantity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the action and returns the text of the toast that it leads to. */
    protected static String toastAfter(Runnable action) {
        // Counting first keeps a toast from an earlier step from ending the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static int rows(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    /** Waits until the list holds that many rows. */
    protected static void awaitRows(Activity activity, int listId, int count) {
        await(() -> rows(activity, listId) == count);
    }

    /** A scroll that stops partway through the first 5 rows loads nothing; one that stops at the end loads the rest. */
    protected static void scrollFiveRowsToSeven(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // First visible row 0 with 3 of 5 showing means the last row is off screen, so stopping
        // here must load nothing.
        scroll.onScroll(list, 0, 3, 5);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Half a second of idling gives a wrongly started request time to arrive before the count
        // is checked.
        long quiet = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > quiet);
        assertEquals(5, rows(activity, listId));
        // 0 + 5 visible reaches all 5 rows, the end of the list, so stopping here must load the
        // remaining two.
        scroll.onScroll(list, 0, 5, 5);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        awaitRows(activity, listId, 7);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Volley delivers, until done or ten seconds have passed. */
    protected static void await(BooleanSupplier done) {
        // On timeout the assertion fails with "timed out" rather than letting the test hang.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            try {
                // The sleep gives Volley's network threads time to work between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
