package prototype.blastudio.locationdetector;

import org.junit.Test;
import org.robolectric.Robolectric;

import prototype.blastudio.locationdetector.view.MainActivity;
import prototype.blastudio.locationdetector.view.UserLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends ShopFixture {

    @Test
    public void rejectedTokenIsClearedAndSigningInAgainReturnsToTheForm() {
        MainActivity form = openForm();
        preferences.edit().putString("token", "expired").commit();

        form.findViewById(R.id.next_step_button).performClick();
        await(form::isFinishing);
        assertEquals("", preferences.getString("token", ""));
        assertEquals(UserLoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(reopened.isFinishing());
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class,
                shadowOf(reopened).getNextStartedActivity()).setup().get();
        assertEquals("Username atau password salah", toastAfter(() -> submitSignIn(login, "salah")));

        MainActivity again = signIn(login, "rahasia1");
        assertEquals("Username: sales1", text(again, R.id.sales_username));
        assertEquals("Delear: Cellular Jaya Bandung", text(again, R.id.sales_dealer));
        assertTrue(!preferences.getString("token", "").isEmpty());
    }
}
