package prototype.blastudio.locationdetector;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import prototype.blastudio.locationdetector.view.HistoryResultActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HistoryResultTest extends ShopFixture {

    @Test
    public void listsActivationsAndLoadsMoreOnScroll() {
        HistoryResultActivity history = openHistory("", "", "", "");
        awaitRows(history, R.id.searh_result_list, 5);
        ListView list = (ListView) history.findViewById(R.id.searh_result_list);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Note: INV00001 Date: 2026-11-02 Dealer: Cellular Jaya Bandung Name: Andi Wijaya Total: Rp 1,750,000",
                text(first, R.id.search_note) + " " + text(first, R.id.search_date) + " " + text(first, R.id.search_dealer)
                        + " " + text(first, R.id.search_name) + " " + text(first, R.id.search_total));

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScroll(list, 0, 3, 5);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        long quiet = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > quiet);
        assertEquals(5, rows(history, R.id.searh_result_list));
        scroll.onScroll(list, 0, 5, 5);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        awaitRows(history, R.id.searh_result_list, 7);
    }

    @Test
    public void findsByCustomerNameAndSaysWhenThereIsNoHistory() {
        awaitRows(openHistory("", "", "", "Andi Wijaya"), R.id.searh_result_list, 1);
        assertEquals("Tidak ada history aktivasi", toastAfter(() -> openHistory("2026-11-03", "2026-11-04", "", "")));
    }

    private HistoryResultActivity openHistory(String start, String end, String note, String name) {
        openForm();
        Intent intent = new Intent().putExtra("start_date", start).putExtra("end_date", end)
                .putExtra("note_number", note).putExtra("customer_name", name);
        return Robolectric.buildActivity(HistoryResultActivity.class, intent).setup().get();
    }
}
