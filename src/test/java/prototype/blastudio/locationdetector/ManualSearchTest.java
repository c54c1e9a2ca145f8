/*
 * Drives the manual product search opened from the form's button. It fills type, SKU and IMEI,
 * waits for the stub's rows, and picks one with a quantity, which closes the search and hands the
 * product back to the form. Also covers paging on scroll, refusal for stock or an empty quantity,
 * a search with no match, and refusal of a product already listed.
 */
package prototype.blastudio.locationdetector;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import prototype.blastudio.locationdetector.view.MainActivity;
import prototype.blastudio.locationdetector.view.ManualSearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ManualSearchTest extends ShopFixture {

    @Test
    public void chosenProductIsAddedToTheForm() {
        MainActivity form = openForm();
        ManualSearchActivity search = openSearch(form, "Redmi", "", "");
        awaitRows(search, R.id.search_product_list, 2);

        choose(form, search, 1, "3");
        assertEquals(1, rows(form, R.id.item_added_list));
        assertEquals(View.VISIBLE, form.findViewById(R.id.total_text).getVisibility());
        // Row 1 at quantity 3 gives 3 × 1,199,000 = 3,597,000, shown with thousands separators.
        assertEquals("Total: Rp 3,597,000", text(form, R.id.total_text));
    }

    @Test
    public void searchPagesOnScrollAndRejectsNoMatchOverStockAndRepeatedItem() {
        MainActivity form = openForm();
        ManualSearchActivity search = openSearch(form, "", "", "");
        awaitRows(search, R.id.search_product_list, 5);
        ListView list = (ListView) search.findViewById(R.id.search_product_list);
        // There are seven rows now, so position 6 below is the last one, from the second page.
        scrollFiveRowsToSeven(search, R.id.search_product_list);

        // Two is more than that row's stock, and an empty quantity is bad input; both toasts leave
        // the search open.
        assertEquals("Jumlah barang tidak tersedia", toastAfter(() -> choose(form, search, 6, "2")));
        assertEquals("Terjadi kesalahan dalam pengisian data", toastAfter(() -> choose(form, search, 6, "")));
        assertFalse(search.isFinishing());
        type(search, R.id.type_input_edit, "Redmi 7");
        assertEquals("Data tidak ditemukan", toastAfter(() -> search.findViewById(R.id.search_imei_button).performClick()));
        // A search with no match also empties the list instead of keeping earlier results.
        assertEquals(0, list.getCount());

        // One product is found twice, first by SKU and then by IMEI; the second pick is refused
        // and the form keeps one row.
        ManualSearchActivity first = openSearch(form, "", "CPH1909", "");
        awaitRows(first, R.id.search_product_list, 1);
        choose(form, first, 0, "1");
        ManualSearchActivity second = openSearch(form, "", "", "865432010098779");
        awaitRows(second, R.id.search_product_list, 1);
        assertEquals("Terjadi kesalahan dalam pengisian data", toastAfter(() -> choose(form, second, 0, "1")));
        assertEquals(1, rows(form, R.id.item_added_list));
    }

    /** Opens manual search from the form's button and searches. */
    private static ManualSearchActivity openSearch(MainActivity form, String type, String sku, String imei) {
        form.findViewById(R.id.manual_input_button).performClick();
        // Robolectric does not launch started activities, so the intent the button issued is
        // replayed to build the search.
        ManualSearchActivity search = Robolectric.buildActivity(ManualSearchActivity.class,
                shadowOf(form).peekNextStartedActivity()).setup().get();
        type(search, R.id.type_input_edit, type);
        type(search, R.id.sku_input_edit, sku);
        type(search, R.id.imei_input_edit, imei);
        search.findViewById(R.id.search_imei_button).performClick();
        return search;
    }

    /** Taps a product, sends the quantity and, once the search closes, hands its result to the form. */
    private static void choose(MainActivity form, ManualSearchActivity search, int position, String quantity) {
        shadowOf((ListView) search.findViewById(R.id.search_product_list)).performItemClick(position);
        enterQuantity(quantity);
        // Only an accepted pick finishes the search; a refused one delivers no result.
        if (search.isFinishing()) {
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(),
                    shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        }
    }
}
