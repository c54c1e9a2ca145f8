/*
 * Has no assertions: it passes whenever sign-in completes within the fixture's wait. It only
 * prints the stub's port and the username, dealer, date and birth-date fields as the form first
 * shows them.
 */
package prototype.blastudio.locationdetector;

import org.junit.Test;

import prototype.blastudio.locationdetector.view.MainActivity;

/**
 * The README's start: the launcher under Robolectric, the app's host here, against the stub
 * server in stubs/; it signs sales1 in and prints what the sales-report form shows.
 */
public class AppHost extends ShopFixture {
    @Test
    public void start() {
        MainActivity form = openForm();
        System.out.println("Shop API stub on " + stub.port() + "; the form shows:\n"
                + text(form, R.id.sales_username) + "\n" + text(form, R.id.sales_dealer) + "\n"
                + text(form, R.id.sales_date) + "\nTanggal lahir: " + text(form, R.id.birth_date_edit));
    }
}
