/*
 * Checks the activation-history screen against the stub. With no filters it shows a first page of
 * five rows and loads the rest when scrolled to the end; a customer-name filter narrows it to one
 * row; a date range with no activations ends in a toast.
 */
package prototype.blastudio.locationdetector;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import prototype.blastudio.locationdetector.view.HistoryResultActivity;

import static org.junit.Assert.assertEquals;

public class HistoryResultTest extends ShopFixture {

    @Test
    public void listsActivationsAndLoadsMoreOnScroll() {
        HistoryResultActivity history = openHistory("", "", "", "");
        awaitRows(history, R.id.searh_result_list, 5);
        ListView list = (ListView) history.findViewById(R.id.searh_result_list);
        View first = list.getAdapter().getView(0, null, list);
        // The row's five fields are joined in view order and compared with the stub's first
        // activation.
        assertEquals("Note: INV00001 Date: 2026-11-02 Dealer: Cellular Jaya Bandung Name: Andi Wijaya Total: Rp 1,750,000",
                text(first, R.id.search_note) + " " + text(first, R.id.search_date) + " " + text(first, R.id.search_dealer)
                        + " " + text(first, R.id.search_name) + " " + text(first, R.id.search_total));

        scrollFiveRowsToSeven(history, R.id.searh_result_list);
    }

    @Test
    public void findsByCustomerNameAndSaysWhenThereIsNoHistory() {
        awaitRows(openHistory("", "", "", "Andi Wijaya"), R.id.searh_result_list, 1);
        assertEquals("Tidak ada history aktivasi", toastAfter(() -> openHistory("2026-11-03", "2026-11-04", "", "")));
    }

    private HistoryResultActivity openHistory(String start, String end, String note, String name) {
        // Signing in first leaves a token in preferences, as in a real session; the screen then
        // takes its four filters from the intent extras.
        openForm();
        Intent intent = new Intent().putExtra("start_date", start).putExtra("end_date", end)
                .putExtra("note_number", note).putExtra("customer_name", name);
        return Robolectric.buildActivity(HistoryResultActivity.class, intent).setup().get();
    }
}
