/*
 * Exercises the sales-report form shown after sign-in: its header and customer fields, adding
 * items by barcode scan, the running total, removing rows, submitting to the stub, and the prompt
 * shown while GPS is off. Each test starts from a fresh sign-in through the fixture and waits on
 * the main looper for Volley replies instead of sleeping a fixed time.
 */
package prototype.blastudio.locationdetector;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import prototype.blastudio.locationdetector.view.CyclopsService;
import prototype.blastudio.locationdetector.view.MainActivity;
import prototype.blastudio.locationdetector.view.ProfileFragment;
import prototype.blastudio.locationdetector.widget.CapturePortraitActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SalesReportTest extends ShopFixture {

    @Test
    public void formShowsUserDealerTodayIdTypesAndPickedBirthDate() {
        MainActivity form = openForm();

        // Header values come from what sign-in stored, and the date line uses today's date.
        assertEquals("Username: sales1", text(form, R.id.sales_username));
        assertEquals("Delear: Cellular Jaya Bandung", text(form, R.id.sales_dealer));
        assertEquals("Tanggal: " + new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(form, R.id.sales_date));
        Spinner idTypes = (Spinner) form.findViewById(R.id.id_type_spinner);
        assertEquals("KTP Passport SIM", idTypes.getAdapter().getItem(0) + " " + idTypes.getAdapter().getItem(1)
                + " " + idTypes.getAdapter().getItem(2));
        // DatePicker months are zero-based, and the form adds one without zero padding, so year
        // 1990, month 3, day 7 shows as 1990-4-7.
        pickBirthDate(form, 1990, 3, 7);
        assertEquals("1990-4-7", text(form, R.id.birth_date_edit));
    }

    @Test
    public void scannedCode128AddsTheItemAndShowsTheTotal() {
        MainActivity form = openForm();

        form.findViewById(R.id.scan_imei_button).performClick();
        // The capture activity is only started, never run; scanItem feeds its result back instead.
        assertEquals(CapturePortraitActivity.class.getName(),
                shadowOf(form).peekNextStartedActivity().getComponent().getClassName());
        // Two units at 1,750,000 each make the 3,500,000 total.
        scanItem(form, IMEI_A10, "2");

        awaitRows(form, R.id.item_added_list, 1);
        assertEquals(View.VISIBLE, form.findViewById(R.id.data_barang_text).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.total_text).getVisibility());
        assertEquals("Total: Rp 3,500,000", text(form, R.id.total_text));
    }

    @Test
    public void scanRejectsOverStockRepeatedItemOtherFormatAndCancel() {
        MainActivity form = openForm();

        // Six is over the stock the stub reports, and an empty quantity is refused as bad input;
        // neither adds a row, while five is accepted below.
        assertEquals("Jumlah barang tidak tersedia", toastAfter(() -> scanItem(form, IMEI_A10, "6")));
        assertEquals("Terjadi kesalahan dalam pengisian data", toastAfter(() -> scanItem(form, IMEI_A10, "")));
        scanItem(form, IMEI_A10, "5");
        awaitRows(form, R.id.item_added_list, 1);
        // Rescanning an IMEI that is already listed is refused, even for quantity 1.
        assertEquals("Barang sudah terdata", toastAfter(() -> scanItem(form, IMEI_A10, "1")));
        // Only CODE_128 results are accepted; a QR result for the same IMEI and a cancelled scan
        // both give the no-data toast.
        assertEquals("Tidak ada data yang didapat",
                toastAfter(() -> scan(form, Activity.RESULT_OK, IMEI_A10, "QR_CODE")));
        assertEquals("Tidak ada data yang didapat",
                toastAfter(() -> scan(form, Activity.RESULT_CANCELED, null, null)));
        assertEquals(1, rows(form, R.id.item_added_list));
        // Only the five-unit row remains: 5 × 1,750,000 = 8,750,000.
        assertEquals("Total: Rp 8,750,000", text(form, R.id.total_text));
    }

    @Test
    public void removingRowsTakesTheirAmountOffAndHidesTheTotalWhenEmpty() {
        MainActivity form = openForm();
        scanItem(form, IMEI_A10, "2");
        awaitRows(form, R.id.item_added_list, 1);
        scanItem(form, IMEI_REDMI_NOTE, "1");
        awaitRows(form, R.id.item_added_list, 2);
        // That is 3,500,000 for the first row plus 2,599,000 for one unit of the second item.
        assertEquals("Total: Rp 6,099,000", text(form, R.id.total_text));

        ListView items = (ListView) form.findViewById(R.id.item_added_list);
        // Tapping a row removes it and subtracts its amount: 6,099,000 − 3,500,000 leaves
        // 2,599,000.
        shadowOf(items).performItemClick(0);
        assertEquals(1, rows(form, R.id.item_added_list));
        assertEquals("Total: Rp 2,599,000", text(form, R.id.total_text));
        shadowOf(items).performItemClick(0);
        // With no rows left, the item heading and the total are hidden with INVISIBLE, which keeps
        // their space in the layout.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.data_barang_text).getVisibility());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.total_text).getVisibility());
    }

    @Test
    public void submitPostsCustomerItemsAndStoredPositionThenShowsProfile() {
        MainActivity form = openForm();
        // Robolectric does not run started services, so the test builds one from that intent; once
        // created, it registers for fixes and stores the simulated one.
        Intent service = shadowOf(form).getNextStartedService();
        assertEquals(CyclopsService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CyclopsService.class, service).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.9147);
        fix.setLongitude(107.6098);
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs any main-looper work left by the fix before the form is filled.
        idle();
        fillCustomer(form);
        pickBirthDate(form, 1990, 3, 7);
        scanItem(form, IMEI_A10, "2");
        awaitRows(form, R.id.item_added_list, 1);
        scanItem(form, IMEI_REDMI_NOTE, "1");
        awaitRows(form, R.id.item_added_list, 2);

        // On success the form toasts and then switches to the profile fragment.
        assertEquals("Data telah terkirim", toastAfter(() -> form.findViewById(R.id.next_step_button).performClick()));
        idle();
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        Map<String, String> sale = stub.activations.get(stub.activations.size() - 1);
        // Items go as itemId x quantity joined by commas, and the total as a plain number: 2 ×
        // 1,750,000 + 2,599,000 = 6,099,000.
        assertEquals("101x2,105x1", sale.get("items"));
        // Latitude and longitude reach the post as CyclopsService stored them, e.g. -6.9147
        // unchanged.
        assertEquals("Budi KTP 1990-4-7 -6.9147 107.6098", sale.get("name") + " " + sale.get("id_type") + " "
                + sale.get("birthdate") + " " + sale.get("lat") + " " + sale.get("long"));
        assertEquals("6099000", sale.get("total"));
    }

    @Test
    public void submitShowsTheServersErrorsOneALine() {
        MainActivity form = openForm();
        View next = form.findViewById(R.id.next_step_button);

        // An empty form gets every message at once, one per line, in the server's order.
        assertEquals("Nama harus diisi\nNomor ID harus diisi\nNomor telepon harus diisi\nTempat lahir harus diisi\n"
                + "Alamat harus diisi\nBarang belum dipilih", toastAfter(next::performClick));

        fillCustomer(form);
        scanItem(form, IMEI_A10, "2");
        awaitRows(form, R.id.item_added_list, 1);
        scanItem(form, IMEI_REDMI_NOTE, "1");
        awaitRows(form, R.id.item_added_list, 2);
        // Lowering the stock of the first and fifth stub products after they were added makes the
        // server refuse both at submit: one left against two ordered, none against one.
        stub.products.get(0).put("quantity", "1");
        stub.products.get(4).put("quantity", "0");
        assertEquals("Jumlah barang SM-A105 tidak tersedia\nJumlah barang M1901F7G tidak tersedia",
                toastAfter(next::performClick));
    }

    @Test
    public void gpsOffAsksUntilTurnedOnAndCloseLeaves() {
        // GPS is switched off before the form opens, so its check on start finds the provider
        // disabled and prompts.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity form = openForm();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Silakan mengaktifkan GPS!", text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(form).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Returning from settings with GPS still off shows a new prompt rather than reusing the
        // old one.
        shadowOf(form).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        // Declining finishes the form itself.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
    }

    /**
     * Fills the five text fields that the empty-form error list names.
     */
    private static void fillCustomer(MainActivity form) {
        type(form, R.id.surename_edit, "Budi");
        type(form, R.id.id_number_edit, "3273010101900001");
        type(form, R.id.phone_number_edit, "081234567890");
        type(form, R.id.birth_place_edit, "Bandung");
        type(form, R.id.address_edit, "Jl. Asia Afrika 8");
    }

    /**
     * Confirms with the positive button, then idles so the field shows the chosen date.
     */
    private static void pickBirthDate(MainActivity form, int year, int month, int day) {
        form.findViewById(R.id.birth_date_edit).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
