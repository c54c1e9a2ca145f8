/*
 * Shows a paged list of activation history fetched from the server for the date range, note number
 * and customer name passed in the launching Intent. onCreate reads those extras, queues the first
 * request, then attaches SearchResultAdapter and itself as scroll listener. Each GET asks for five
 * rows at an offset taken from the last scroll position, and the returned rows are appended to
 * searchHistories, which the adapter reads directly. onScroll records the visible window, and when
 * scrolling comes to rest with the last row showing, isScrollCompleted requests the next page. An
 * auth failure clears the stored token and opens UserLoginActivity.
 */
package prototype.blastudio.locationdetector.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prototype.blastudio.locationdetector.R;
import prototype.blastudio.locationdetector.controller.ApplicationController;
import prototype.blastudio.locationdetector.model.Constans;
import prototype.blastudio.locationdetector.model.SearchHistory;
import prototype.blastudio.locationdetector.model.SharedPreference;
import prototype.blastudio.locationdetector.util.Utils;

public class HistoryResultActivity extends AppCompatActivity implements AbsListView.OnScrollListener {

    private ProgressDialog progressBar;
    SharedPreference mSharedPreference;
    private ListView mHistoryResultList;
    private SearchResultAdapter searchResultAdapter;
    /**
     * Backing list for the adapter; rows are only ever appended, so each new page appears below
     * the earlier ones.
     */
    private List<SearchHistory> searchHistories;
    /**
     * Filter values read once from the Intent and reused for every page request, so all pages
     * belong to the same query.
     */
    private String startDate, endDate, noteNumber, customerName;
    /**
     * Last values reported by the two scroll callbacks; first visible index plus visible count
     * also serves as the offset of the next request.
     */
    private int currentScrollState;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_history_result);

        mSharedPreference = SharedPreference.getInstance();
        // Init must run before getHistoryActivation reads the token and stored coordinates from
        // preferences.
        mSharedPreference.Init(getApplicationContext());
        searchHistories = new ArrayList<>();

        // A missing extra yields null here.
        startDate = getIntent().getStringExtra("start_date");
        endDate = getIntent().getStringExtra("end_date");
        noteNumber = getIntent().getStringExtra("note_number");
        customerName = getIntent().getStringExtra("customer_name");

        // The request is only queued here; Volley delivers the response on the main thread after
        // onCreate returns, so searchResultAdapter exists by the time onResponse notifies it.
        getHistoryActivation(startDate, endDate, noteNumber, customerName);
        searchResultAdapter = new SearchResultAdapter();
        mHistoryResultList = (ListView) findViewById(R.id.searh_result_list);
        mHistoryResultList.setAdapter(searchResultAdapter);
        mHistoryResultList.setOnScrollListener(this);
    }

    private void getHistoryActivation(String startDate, String endDate, String note, String name){
        Log.e("HistoryFragment", startDate + " " + endDate + " " + note + " " +name);
        String token = mSharedPreference.getmSharedPreferences().getString("token", "");
        // Unix time in seconds
        final String timeStamp = String.valueOf(System.currentTimeMillis()).substring(0,10);

        // Filter values are Uri-encoded, while the token and the stored coordinates are appended
        // as they are, with "0.0" when no position is saved. The offset is 0 on the first call;
        // with rows 0 to 4 visible it becomes 0 + 5 = 5, in step with limit=5.
        String url = Constans.URL +"/v1/master/activations" +
                "?token=" + token +
                "&version=" + Constans.VERSION +
                "&timestamp=" + timeStamp +
                "&note=" + Uri.encode(note) +
                "&start_date=" + Uri.encode(startDate) +
                "&end_date=" + Uri.encode(endDate) +
                "&name=" + Uri.encode(name) +
                "&offset=" + (currentFirstVisibleItem + currentVisibleItemCount) +
                "&long=" + mSharedPreference.getmSharedPreferences().getString("long_position", "0.0") +
                "&lat=" +  mSharedPreference.getmSharedPreferences().getString("lat_position", "0.0") +
                "&limit=5" +
                "&key=";

        // Plain GET with no JSON body; everything the server needs travels in the query string.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("HistoryFragment", response.toString());

                        try {
                            // The status field is read as a string, so 200 means rows, 203 means a
                            // server message, and anything else shows the error field.
                            if ("200".equals(response.getString("status"))) {
                                JSONArray jsonArray = response.getJSONArray("data");

                                // Each row must carry all six keys; a missing key throws, which
                                // ends the loop, keeps the rows already added and is only logged.
                                for (int i=0; i<jsonArray.length(); i++){
                                    JSONObject data = jsonArray.getJSONObject(i);

                                    String activationId = data.getString("activation_id");
                                    String note = data.getString("note");
                                    String date = data.getString("date");
                                    String dealer = data.getString("dealer");
                                    String name = data.getString("name");
                                    String total = data.getString("total");

                                    searchHistories.add(new SearchHistory(activationId, note, date, dealer, name, total));
                                    // The adapter is notified once per appended row, so the list
                                    // redraws as each row lands.
                                    searchResultAdapter.notifyDataSetChanged();

                                    Log.e("HistoryActivity", "" + searchHistories.size());
                                }
                                // Checks the whole accumulated list, so this toast appears only
                                // when no rows have loaded at all, not for an empty later page.
                                if (searchHistories.size() == 0) {
                                    Toast.makeText(HistoryResultActivity.this, "Tidak ada history aktivasi", Toast.LENGTH_SHORT).show();
                                }

                            } else if ("203".equals(response.getString("status"))) {
                                String message = response.getString("message");
                                if (message != null) {
                                    Toast.makeText(HistoryResultActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // If the body has no error field, getString throws and the catch
                                // below only logs it.
                                Toast.makeText(HistoryResultActivity.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Auth failure is checked first: the token is removed and the user is sent to
                // login while this screen finishes.
                if (error instanceof AuthFailureError) {
                    mSharedPreference.removePreferences("token");
                    startActivity(new Intent(HistoryResultActivity.this, UserLoginActivity.class));
                    finish();
                } else if (networkResponse != null && networkResponse.data != null) {
                    switch (networkResponse.statusCode) {
                        case 203:
                            String message = Utils.trimMessage(new String(networkResponse.data), "message");
                            if (message != null) {
                                Toast.makeText(HistoryResultActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                } else {
                    // Reached when no response body is present, such as a connection error; it is
                    // only logged.
                    Log.e("CyclopsService", error.toString());
                }

                error.printStackTrace();
            }
        }){
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            // Reuses the timeStamp captured when the URL was built, so both carry the same value.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("token", mSharedPreference.getmSharedPreferences().getString("token", ""));
                params.put("timestamp", timeStamp);
                return params;
            }
        };
        // Queued on the shared application queue; the callbacks above run later, after this method
        // has returned.
        ApplicationController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stores the new state before checking, because isScrollCompleted decides on the idle
        // state plus the window saved by onScroll.
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.e("ManualSearchActivity", "firstVisibleItem= " + firstVisibleItem + " && visibleItemCount= " + visibleItemCount);
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
        this.currentTotalItemCount = totalItemCount;
    }

    /**
     * Fires only when scrolling has come to rest with the last row visible; for example first 5
     * plus visible 5 equal to total 10 requests the next page at offset 10. With an empty list the
     * visible count is 0, so nothing fires, and each idle stop at the bottom issues one request.
     */
    private void isScrollCompleted() {
        if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE
                && this.currentFirstVisibleItem + this.currentVisibleItemCount == this.currentTotalItemCount) {
            Log.e("ManualSearchActivity", "Reach bottom");
            getHistoryActivation(startDate, endDate, noteNumber, customerName);
        }
    }

    /**
     * Reads searchHistories directly, so the row count always matches the list after
     * notifyDataSetChanged.
     */
    private class SearchResultAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return searchHistories.size();
        }

        /**
         * No item objects or ids are exposed; rows are looked up by position in searchHistories
         * inside getView.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so the odd-row background set below never
            // carries over to an even row.
            final View view = getLayoutInflater().inflate(R.layout.item_history_result, null);

            TextView note = (TextView) view.findViewById(R.id.search_note);
            TextView date = (TextView) view.findViewById(R.id.search_date);
            TextView dealer = (TextView) view.findViewById(R.id.search_dealer);
            TextView name = (TextView) view.findViewById(R.id.search_name);
            TextView total = (TextView) view.findViewById(R.id.search_total);

            // Odd positions get colorList, giving alternating stripes.
            if (position % 2 == 1) {
                view.setBackgroundResource(R.color.colorList);
            }

            note.setText("Note: " + searchHistories.get(position).getNote());
            date.setText("Date: " + searchHistories.get(position).getDate());
            dealer.setText("Dealer: " + searchHistories.get(position).getDealer());
            name.setText("Name: " + searchHistories.get(position).getName());
            // The total goes through nominalFormater, so a non-numeric total throws while the row
            // is drawn.
            total.setText("Total: " + Utils.nominalFormater(searchHistories.get(position).getTotal()));

            return view;
        }
    }

}
