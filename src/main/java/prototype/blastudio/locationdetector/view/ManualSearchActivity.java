/*
 * Lets the user search products by type, SKU and IMEI, lists the matches in a paged list, and
 * returns the chosen item with a requested count to the calling activity. The search button clears
 * earlier results and scroll counters, reads the three fields and calls getProduct, which queues a
 * GET for five items at an offset derived from the scroll position and appends the results to
 * searchProducts. When scrolling comes to rest at the last row, the next page is requested with
 * the same stored filters. Tapping a row opens a count dialog, and a count within that row's stock
 * is sent back through setResult before the activity finishes.
 */
package prototype.blastudio.locationdetector.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prototype.blastudio.locationdetector.R;
import prototype.blastudio.locationdetector.controller.ApplicationController;
import prototype.blastudio.locationdetector.model.Constans;
import prototype.blastudio.locationdetector.model.SearchProduct;
import prototype.blastudio.locationdetector.model.SharedPreference;
import prototype.blastudio.locationdetector.util.Utils;

public class ManualSearchActivity extends AppCompatActivity implements AbsListView.OnScrollListener {

    private EditText mTypeInputEdit, mSKUInputEdit, mImeiInputEdit;
    private Button mSearchButton;
    private ListView mSearchProductList;
    SharedPreference mSharedPreference;
    /**
     * Cancelable spinner built in onCreate and hidden in both request callbacks.
     */
    private ProgressDialog progressBar;
    private SearchProductAdapter searchProductAdapter;
    /**
     * Backing list for SearchProductAdapter; pages are appended, and it is emptied only by a new
     * search.
     */
    private ArrayList<SearchProduct> searchProducts;
    /**
     * Filters captured on the last button press; later pages reuse them, so editing a field
     * without pressing search does not change what is paged.
     */
    private String type, sku, imei;
    /**
     * Last values from the scroll callbacks; first visible index plus visible count gives the
     * offset of the next request.
     */
    private int currentScrollState;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_search);

        mTypeInputEdit = (EditText) findViewById(R.id.type_input_edit);
        mSKUInputEdit = (EditText) findViewById(R.id.sku_input_edit);
        mImeiInputEdit = (EditText) findViewById(R.id.imei_input_edit);
        mSearchButton = (Button) findViewById(R.id.search_imei_button);
        mSearchProductList = (ListView) findViewById(R.id.search_product_list);

        mSharedPreference = SharedPreference.getInstance();
        // Init must come before getProduct reads the token from preferences.
        mSharedPreference.Init(getApplicationContext());
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(true);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        searchProducts = new ArrayList<>();
        searchProductAdapter = new SearchProductAdapter();
        mSearchProductList.setAdapter(searchProductAdapter);
        // Start from offset 0, so the first search asks for items 0 to 4.
        currentFirstVisibleItem = 0;
        currentVisibleItemCount = 0;
        mSearchProductList.setOnScrollListener(this);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the list and both counters makes a new search start at offset 0 instead
                // of appending to the previous search's rows.
                if (!searchProducts.isEmpty()){
                    searchProducts.clear();
                    searchProductAdapter.notifyDataSetChanged();
                    currentFirstVisibleItem = 0;
                    currentVisibleItemCount = 0;
                }

                sku = mSKUInputEdit.getText().toString();
                imei = mImeiInputEdit.getText().toString();
                type = mTypeInputEdit.getText().toString();

                // Fields are read at click time and stored, so scrolling later repeats exactly
                // this query.
                getProduct(sku, imei, type);
            }
        });

        // The tapped position indexes searchProducts directly, because the adapter shows that list
        // in order.
        mSearchProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItemNumberDialog(position);
            }
        });

    }

    private void getProduct(String sku, String imei, String type) {
        String token = mSharedPreference.getmSharedPreferences().getString("token", "");
        // Unix time in seconds
        final String timeStamp = String.valueOf(System.currentTimeMillis()).substring(0,10);

        // Filters are Uri-encoded, so spaces or symbols in the type, SKU or IMEI fields survive.
        // The offset is first visible plus visible count; for example rows 0 to 4 on screen give
        // offset 5, the start of the next page of five.
        String url = Constans.URL + "/v1/master/products" +
                "?token=" + token +
                "&version=" + Constans.VERSION +
                "&timestamp=" + timeStamp +
                "&sku=" + Uri.encode(sku) +
                "&imei=" + Uri.encode(imei) +
                "&type=" + Uri.encode(type) +
                "&offset=" + (currentFirstVisibleItem + currentVisibleItemCount) +
                "&limit=5" +
                "&key=";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hidden before parsing so the spinner ends on every path, including a
                        // parse failure.
                        progressBar.hide();
                        Log.e("ManualSearch", response.toString());

                        try {
                            if ("200".equals(response.getString("status"))) {
                                // Products come under item_data, unlike the history screen, which
                                // reads data.
                                JSONArray jsonArray = response.getJSONArray("item_data");

                                // Checks only this page, so the not-found toast also appears when
                                // scrolling past the last page of a non-empty result.
                                if (jsonArray.length() != 0) {
                                    for (int i=0; i<jsonArray.length(); i++){
                                        JSONObject data = jsonArray.getJSONObject(i);

                                        // All seven keys are required; a missing one throws, stops
                                        // the loop with earlier rows kept, and shows the generic
                                        // error toast.
                                        String quantity = data.getString("quantity");
                                        String itemId = data.getString("item_id");
                                        String sku = data.getString("sku");
                                        String imei1 = data.getString("imei_1");
                                        String imei2 = data.getString("imei_2");
                                        String price = data.getString("price");
                                        String fullname = data.getString("fullname");

                                        searchProducts.add(new SearchProduct(quantity, itemId, sku, imei1, imei2, price, fullname));
                                        searchProductAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(ManualSearchActivity.this, "Data tidak ditemukan", Toast.LENGTH_SHORT).show();
                                }

                            } else if ("203".equals(response.getString("status"))) {
                                String message = response.getString("message");
                                if (message != null) {
                                    Toast.makeText(ManualSearchActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Any other status shows the same generic toast as a parse
                                // failure.
                                errorToastShow();
                            }
                        } catch(JSONException e){
                            e.printStackTrace();
                            errorToastShow();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hidden first so the spinner ends whatever kind of failure arrived.
                progressBar.hide();
                NetworkResponse networkResponse = error.networkResponse;
                // Auth failure removes the stored token, opens the login screen and finishes this
                // one.
                if (error instanceof AuthFailureError) {
                    mSharedPreference.removePreferences("token");
                    startActivity(new Intent(ManualSearchActivity.this, UserLoginActivity.class));
                    finish();
                } else if (networkResponse != null && networkResponse.data != null) {
                    switch (networkResponse.statusCode) {
                        case 203:
                            String message = Utils.trimMessage(new String(networkResponse.data), "message");
                            if (message != null) {
                                Toast.makeText(ManualSearchActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }

                error.printStackTrace();
            }
        }){
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            // Sends the same timeStamp that was put into the URL.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("token", mSharedPreference.getmSharedPreferences().getString("token", ""));
                params.put("timestamp", timeStamp);
                return params;
            }
        };
        ApplicationController.getInstance().addToRequestQueue(request);
    }

    /**
     * Shared by an unexpected status and a JSON parse failure, so both look the same to the user.
     */
    private void errorToastShow(){
        Toast.makeText(this, "Terjadi kesalahan dalam pengisian kata kunci", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // State is stored before the check because isScrollCompleted needs the idle state together
        // with the window from onScroll.
        currentScrollState = scrollState;
        isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Saved here and read both by isScrollCompleted and by getProduct when it builds the next
        // offset.
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
        this.currentTotalItemCount = totalItemCount;
    }

    /**
     * Same bottom test as the history screen: scrolling at rest, at least one visible row, and
     * first plus visible equal to total; for example 5 + 5 == 10 asks for offset 10.
     */
    private void isScrollCompleted() {
        if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE
                && this.currentFirstVisibleItem + this.currentVisibleItemCount == this.currentTotalItemCount) {
            Log.e("ManualSearchActivity", "Reach bottom");
            getProduct(sku, imei, type);
            // getProduct only queues the request, so this call runs before any new rows arrive;
            // the rows are added and notified in onResponse.
            searchProductAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads searchProducts directly; getItem and getItemId are not used for lookup, since clicks
     * go through the position.
     */
    private class SearchProductAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return searchProducts.size();
        }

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
            // Inflated fresh on each call, so the odd-row stripe below never leaks onto an even
            // row.
            final View view = getLayoutInflater().inflate(R.layout.item_product_result, null);

            TextView quantityText = (TextView) view.findViewById(R.id.quantity_product_text);
            TextView skuText = (TextView) view.findViewById(R.id.sku_product_text);
            TextView imeiText = (TextView) view.findViewById(R.id.imei1_product_text);
            TextView priceText = (TextView) view.findViewById(R.id.price_product_text);
            TextView fullname = (TextView) view.findViewById(R.id.fullname_product_text);

            if (position % 2 == 1) {
                view.setBackgroundResource(R.color.colorList);
            }

            quantityText.setText("Qty: " + searchProducts.get(position).getQuantity());
            skuText.setText(searchProducts.get(position).getSku());
            // Both IMEIs are shown in one field, joined by "/ ".
            imeiText.setText(searchProducts.get(position).getImei1() + "/ " + searchProducts.get(position).getImei2());
            // Price is shown as the raw server string, without nominalFormater.
            priceText.setText("Harga: " + searchProducts.get(position).getPrice());
            fullname.setText(searchProducts.get(position).getFullname());

            this.notifyDataSetChanged();
            return view;
        }
    }

    /**
     * Dialog for choosing how many of the tapped item to take; position must still index the same
     * row in searchProducts when Kirim is pressed.
     */
    private void showItemNumberDialog(final int position){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ManualSearchActivity.this);
        View view = getLayoutInflater().inflate(R.layout.number_input_dialog, null);
        final EditText numberInputEdit = (EditText) view.findViewById(R.id.number_input);

        alertDialog.setView(view)
                .setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row's quantity must be an integer string; it is parsed outside the
                        // try below, so a non-numeric quantity throws here.
                        int stock = Integer.valueOf(searchProducts.get(position).getQuantity());
                        int item_number;
                        try {
                            // Empty or non-numeric input is caught, a toast is shown and nothing
                            // is returned to the caller.
                            item_number = Integer.valueOf(numberInputEdit.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(ManualSearchActivity.this, "Terjadi kesalahan dalam pengisian data", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The count may equal the stock; for example with stock 3, an input of 3
                        // is accepted and 4 is rejected.
                        if (item_number <= stock) {
                            Intent resultIntent = new Intent();

                            resultIntent.putExtra("item_id", searchProducts.get(position).getItemId());
                            resultIntent.putExtra("sku", searchProducts.get(position).getSku());
                            resultIntent.putExtra("imei1", searchProducts.get(position).getImei1());
                            resultIntent.putExtra("imei2", searchProducts.get(position).getImei2());
                            resultIntent.putExtra("price", searchProducts.get(position).getPrice());
                            resultIntent.putExtra("fullname", searchProducts.get(position).getFullname());
                            // The count is passed as the typed text rather than the parsed int, so
                            // "05" arrives as "05".
                            resultIntent.putExtra("item_number", numberInputEdit.getText().toString());

                            // The result only reaches the caller if this activity was started for
                            // a result; finish then hands control back.
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } else {
                            Toast.makeText(ManualSearchActivity.this, "Jumlah barang tidak tersedia", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
        // Only the positive button is set, so the dialog is left by pressing Kirim or by
        // cancelling it.
        alertDialog.show();
    }

}
