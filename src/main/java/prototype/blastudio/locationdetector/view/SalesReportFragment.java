/*
 * Builds a sales activation form in which the seller picks products either by scanning a barcode
 * and typing a quantity, which is checked against the stock returned by the products endpoint, or
 * through ManualSearchActivity, whose result extras are added directly. Chosen products live in
 * three index-aligned lists (searchProducts, itemId, itemNumber) plus a running paymentTotal. Each
 * add appends to all three lists and adds quantity times price to the total. Tapping a row removes
 * that index from all three and subtracts the same product. The next-step button checks that
 * location is available, then posts the customer fields, the indexed item ids and quantities, and
 * the stored coordinates as a form-encoded request to the activations endpoint. A non-cancelable
 * dialog asks for location at view creation and is shown again each time the settings screen
 * returns without location.
 */
package prototype.blastudio.locationdetector.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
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
import prototype.blastudio.locationdetector.widget.CapturePortraitActivity;
import prototype.blastudio.locationdetector.widget.NonScrollableListView;

/**
 * Also acts as the click listener for the scan, manual search and next-step buttons, and onClick
 * dispatches on the view id.
 */
public class SalesReportFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code of the location settings screen opened by showGPSRequestDialog. It must differ
     * from MANUAL_SEARCH, or onActivityResult routes the result to the wrong branch.
     */
    private final int GPS_TURN_ON=1;
    /**
     * Barcode format name a scan must report to be accepted; any other format, or a scan with no
     * result, falls through to the no-data toast in onActivityResult.
     */
    private static final String ACCEPTED_CODE_TYPE="CODE_128";

    /**
     * Quantity strings, one per chosen product, in the same order as itemId and searchProducts;
     * postActivation sends entry i as item_quantity[i].
     */
    private ArrayList<String> itemNumber;
    /**
     * Item ids of the chosen products, index-aligned with itemNumber and searchProducts;
     * contains() on this list is the duplicate check for both add paths.
     */
    private ArrayList<String> itemId;
    private Button mScanImeiButton;
    private Button mManualSearchButton;
    /**
     * Request code for ManualSearchActivity; it must differ from GPS_TURN_ON so onActivityResult
     * can tell the two apart, while every other code is treated as a scan result.
     */
    private static final int MANUAL_SEARCH=2;
    private Button mNextStep;
    private TextView mTotalText;
    private TextView mDataBarang;

    /**
     * Running sum of quantity times price over the chosen products, adjusted on each add and row
     * removal rather than recomputed from the lists.
     */
    private long paymentTotal = 0;

    private TextView mUsername;
    private TextView mSalesDate;
    private TextView mDealerName;
    private NonScrollableListView mItemAddedList;

    private EditText mIDNumber;
    private EditText mSureName;
    private EditText mTelpNumber;
    private EditText mBirthPlace;
    private EditText mBirthDate;
    private EditText mAddress;
    private EditText mEmail;
    private EditText mIMEI;
    private EditText mIDType;
    private Spinner mIDTypeSpinner;
    private IntentIntegrator integrator;
    /**
     * Builder of the location dialog from showGPSRequestDialog; it stays null if location was
     * already detected every time that method ran.
     */
    private AlertDialog.Builder gpsRequireDialog;
    /**
     * Products shown in mItemAddedList through searchProductAdapter; row position i is also the
     * index into itemId and itemNumber.
     */
    private ArrayList<SearchProduct> searchProducts;
    private SearchProductAdapter searchProductAdapter;

    /**
     * Must be initialised with Init before its preferences are read; onCreateView does this before
     * reading username and dealer_name, and the request methods read the token from it later.
     */
    SharedPreference mSharedPreference;

    /**
     * Binds the views, fills the id type spinner, prefills the birth date with today, creates the
     * empty item lists and their adapter, shows the seller and today's date in the header, wires
     * the listeners, and finally asks for location if none is detected. The lists and adapter are
     * allocated here, so each new view starts with none of the earlier items shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_sales_report, container, false);


        mIDTypeSpinner = (Spinner) view.findViewById(R.id.id_type_spinner);
        mUsername=(TextView)view.findViewById(R.id.sales_username);
        mDealerName=(TextView)view.findViewById(R.id.sales_dealer);
        mSalesDate=(TextView)view.findViewById(R.id.sales_date);
        mIDNumber=(EditText)view.findViewById(R.id.id_number_edit);
        mSureName=(EditText)view.findViewById(R.id.surename_edit);
        mTelpNumber=(EditText)view.findViewById(R.id.phone_number_edit);
        mBirthPlace=(EditText)view.findViewById(R.id.birth_place_edit);
        mBirthDate=(EditText)view.findViewById(R.id.birth_date_edit);
        mAddress=(EditText)view.findViewById(R.id.address_edit);
        mEmail=(EditText)view.findViewById(R.id.email_edit);
        mDataBarang = (TextView) view.findViewById(R.id.data_barang_text);
        mTotalText = (TextView) view.findViewById(R.id.total_text);
        mScanImeiButton =(Button)view.findViewById(R.id.scan_imei_button);
        mManualSearchButton = (Button)view.findViewById(R.id.manual_input_button);
        mNextStep = (Button)view.findViewById(R.id.next_step_button);

        mItemAddedList = (NonScrollableListView) view.findViewById(R.id.item_added_list);
        List<String> idType = new ArrayList<String>();
        idType.add("KTP");
        idType.add("Passport");
        idType.add("SIM");
        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, idType);
        mIDTypeSpinner.setAdapter(dataAdapter);

        mSharedPreference=SharedPreference.getInstance();
        mSharedPreference.Init(getActivity());

        // These fields seed the date picker. They are set only here, so the picker opens on this
        // day each time, even after another date was chosen.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is zero-based, hence the +1: month index 2 and day 5 are written as
        // year-3-5, with no zero padding.
        showDate(year, month+1, day);

        itemId = new ArrayList<>();
        itemNumber = new ArrayList<>();
        searchProducts = new ArrayList<>();
        searchProductAdapter = new SearchProductAdapter();
        mItemAddedList.setAdapter(searchProductAdapter);

        String username=mSharedPreference.getmSharedPreferences().getString("username","");
        String dealer_name=mSharedPreference.getmSharedPreferences().getString("dealer_name","");

        // A separate local Calendar, shadowing the field, formats today as yyyy/MM/dd for the
        // header only; the birth date field uses the year-month-day form from showDate.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        String dateTimeString=formatter.format(calendar.getTime());
        mUsername.setText("Username: "+username);
        mDealerName.setText("Delear: "+dealer_name);
        mSalesDate.setText("Tanggal: "+dateTimeString);

        mNextStep.setOnClickListener(this);
        mScanImeiButton.setOnClickListener(this);
        mBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onClick(View view) {
                createDialog(DIALOG_DATE_PICKER).show();
            }
        });

        // Tapping a row removes that product. The total is reduced first, while the entry is still
        // in the list, so quantity 2 at price 150000 subtracts 300000. The same index is then
        // removed from all three lists to keep them aligned.
        mItemAddedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                paymentTotal = paymentTotal - (Integer.valueOf(searchProducts.get(i).getQuantity())
                        * Long.valueOf(searchProducts.get(i).getPrice()));
                        mTotalText.setText("Total: "+ Utils.nominalFormater(String.valueOf(paymentTotal)));

                searchProducts.remove(i);
                itemNumber.remove(i);
                itemId.remove(i);

                // Hides the item header and total once nothing is left; the next successful add
                // makes them visible again.
                if(searchProducts.isEmpty()){
                    mDataBarang.setVisibility(View.INVISIBLE);
                    mTotalText.setVisibility(View.INVISIBLE);
                }
                searchProductAdapter.notifyDataSetChanged();
            }
        });

        mManualSearchButton.setOnClickListener(this);

        showGPSRequestDialog();

        return view;
    }

    /**
     * Dispatches by request code: MANUAL_SEARCH adds the returned product, GPS_TURN_ON re-checks
     * location, and any other code is parsed as a barcode scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == MANUAL_SEARCH ) {
            if(resultCode == Activity.RESULT_OK){
                Bundle bundle = intent.getExtras();
                // The item_number extra is the chosen quantity; it becomes the product's quantity,
                // the itemNumber entry and the multiplier for the total.
                SearchProduct sProduct = new SearchProduct(
                        bundle.getString("item_number"),
                        bundle.getString("item_id"),
                        bundle.getString("sku"),
                        bundle.getString("imei1"),
                        bundle.getString("imei2"),
                        bundle.getString("price"),
                        bundle.getString("fullname"));
                // A product whose item_id is already listed is rejected with a toast, so each item
                // id appears at most once in the lists.
                if (!itemId.contains(bundle.getString("item_id"))) {
                    searchProducts.add(sProduct);
                    if(searchProducts.size()!=0) {
                        mDataBarang.setVisibility(View.VISIBLE);
                        mTotalText.setVisibility(View.VISIBLE);
                    }
                    searchProductAdapter.notifyDataSetChanged();
                    itemNumber.add(bundle.getString("item_number"));
                    itemId.add(bundle.getString("item_id"));
                    // With item_number 3 and price 50000, 150000 is added to paymentTotal; both
                    // extras must be decimal strings for Long.valueOf.
                    long itemNumber = Long.valueOf(bundle.getString("item_number"));
                    long price = Long.valueOf(bundle.getString("price"));
                    paymentTotal = paymentTotal + (itemNumber * price);
                    mTotalText.setText("Total: "+Utils.nominalFormater(String.valueOf(paymentTotal)));
                } else {
                    Toast.makeText(getActivity(), "Terjadi kesalahan dalam pengisian data", Toast.LENGTH_SHORT).show();
                }
            }

        } else if(requestCode==GPS_TURN_ON){
            // Returning from the location settings screen shows the dialog again while location is
            // still not detected, so the user cannot go on until it is on or they close the
            // dialog.
            if(!CyclopsService.isLocationDetected(getContext())){
                showGPSRequestDialog();
            } else {
                gpsRequireDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });
            }

        } else {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A null result or a format other than CODE_128 shows the no-data toast; the contents
            // of an accepted code are passed on as the imei for the quantity prompt.
            if (scanResult != null && ACCEPTED_CODE_TYPE.equals(scanResult.getFormatName())) {
                showItemNumberDialog(scanResult.getContents());
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "Tidak ada data yang didapat", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private int year;
    private int month;
    private int day;
    /**
     * Seed date for the picker, taken from onCreateView; the listener below does not write back to
     * these fields, since its parameters shadow them.
     */
    private Calendar calendar;

    private static final int DIALOG_DATE_PICKER = 0;

    /**
     * Returns a date picker seeded with the stored date when given DIALOG_DATE_PICKER, and null
     * for any other id.
     */
    @SuppressWarnings("deprecation")
    protected Dialog createDialog(int id) {
        if (id == DIALOG_DATE_PICKER) {
            return new DatePickerDialog(getActivity(), myDateListener, year, month, day);
        }
        return null;
    }

    /**
     * Writes the picked date into the birth date field; the picker's month is zero-based, so it is
     * shifted by one as in onCreateView.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            showDate(year, month+1, dayOfMonth);
        }
    };


    /**
     * Formats the date as year-month-day with no padding into mBirthDate, whose text
     * postActivation sends as birthdate.
     */
    private void showDate(int year, int month, int day) {
        mBirthDate.setText(new StringBuilder().append(year).append("-")
                .append(month).append("-").append(day));
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.scan_imei_button:


                // Starts the scan through the support-fragment integrator so the result comes back
                // to this fragment's onActivityResult, using the portrait capture activity with
                // orientation unlocked.
                integrator = IntentIntegrator.forSupportFragment(this);
                integrator.setCaptureActivity(CapturePortraitActivity.class);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
                break;

            case R.id.manual_input_button:
                Intent intent = new Intent(getActivity(), ManualSearchActivity.class);
                startActivityForResult(intent, MANUAL_SEARCH);
                break;

            case R.id.next_step_button:
                // Without location the request is not sent. This dialog's ok opens location
                // settings as a new task rather than for a result, so the user must press next
                // again afterwards.
                if(!CyclopsService.isLocationDetected(getContext())) {
                        AlertDialog.Builder gpsRequireDialog = new AlertDialog.Builder(getContext()).setMessage("Silakan mengaktifkan GPS dan ulangi langkah sebelumnya").setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                    });
                    gpsRequireDialog.show();
                    break;
                }
                    postActivation();
                break;
        }
    }
    //post activation request
    private void postActivation(){

        Log.e("SalesReportFragment","ID Type Spinner: "+mIDTypeSpinner.getSelectedItem().toString());


        // Posts to the activations endpoint with token, version and timestamp in the query string
        // and the form fields in the body built by getParams.
        final String token=mSharedPreference.getmSharedPreferences().getString("token","");
        // Takes the first ten digits of the 13-digit millisecond clock, which is the count of
        // whole seconds since the epoch.
        String timeStamp=String.valueOf(System.currentTimeMillis()).substring(0,10);
        String url=Constans.URL + "/v1/master/activations?token="
                                + token
                                + "&version="
                                + Constans.VERSION
                                + "&timestamp="
                                + timeStamp;

        // The token is masked so it does not end up in the log
        Log.e("SalesReportFragment",url.replace("token=" + token, "token=***"));
        Log.e("SalesReportFragment",itemNumber.toString());
        Log.e("SalesReportFragment",itemId.toString());

        // Request a string response from the provided URL.
        StringRequest stringRequest=new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("SalesReportFragment","PostActivation= "+response);
                try{
                    JSONObject jsonResponse=new JSONObject(response);
                    // Status is read as a string from the JSON body. 200 replaces this fragment
                    // with ProfileFragment on the back stack, 203 shows the error field through
                    // Utils.parseErrorReportFragment, and anything else expects error to hold a
                    // JSON array of messages.
                    if("200".equals(jsonResponse.getString("status"))){
                        Toast.makeText(getActivity(),"Data telah terkirim",Toast.LENGTH_SHORT).show();

                        Fragment fragment = new ProfileFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction .replace(R.id.content_frame, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();

                    } else if ("203".equals(jsonResponse.getString("status"))){
                        String message=jsonResponse.getString("error");
                        if(message!=null){
                            Toast.makeText(getContext(),Utils.parseErrorReportFragment(message),Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The messages are joined with newlines and no trailing one, so ["a","b"]
                        // is shown as two lines, a and b.
                        JSONArray error = new JSONArray(jsonResponse.getString("error"));
                        StringBuilder errorMessage=new StringBuilder();
                        for(int i=0;i<error.length();i++){
                            errorMessage.append(error.getString(i));
                            if(i!=error.length()-1){
                                errorMessage.append("\n");
                            }
                        }
                        Toast.makeText(getActivity(),errorMessage, Toast.LENGTH_LONG).show();
                    }

                } catch(JSONException e){
                    // A body that is not JSON, or lacks a status or error field, is only logged,
                    // and the user sees no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // An auth failure removes the stored token, opens the login screen and finishes
                // the current activity.
                if(error instanceof  AuthFailureError) {
                        mSharedPreference.removePreferences("token");
                        startActivity(new Intent(getActivity(),UserLoginActivity.class));
                        getActivity().finish();
                } else if(response!=null && response.data!=null){
                    switch(response.statusCode){
                        case 203:
                            String message=Utils.trimMessage(new String(response.data),"message");
                            if(message!=null){
                                Toast.makeText(getContext(),message,Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
                error.printStackTrace();

            }
        }){
            @Override
            public String getBodyContentType() {
                // Declares the body type so the map from getParams is sent form-encoded in the
                // POST body.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String,String> getParams() throws AuthFailureError{

                // Items are sent as indexed keys, so two products give item_id[0], item_id[1] and
                // item_quantity[0], item_quantity[1]; the pairing holds only while itemId and
                // itemNumber stay in the same order.
                Map<String,String> params=new HashMap<>();
                params.put("id_type", mIDTypeSpinner.getSelectedItem().toString());
                params.put("name",mSureName.getText().toString());
                params.put("id_number",mIDNumber.getText().toString());
                params.put("phone",mTelpNumber.getText().toString());
                params.put("birthplace",mBirthPlace.getText().toString());
                params.put("birthdate",mBirthDate.getText().toString());
                params.put("address",mAddress.getText().toString());
                params.put("email",mEmail.getText().toString());
                for(int i=0;i<itemId.size();i++){
                    params.put("item_id[" + i + "]", itemId.get(i));
                }
                for(int i=0;i<itemNumber.size();i++){
                    params.put("item_quantity[" + i + "]", itemNumber.get(i));
                }
                // Coordinates come from the long_position and lat_position preferences, stored as
                // strings, and default to 0.0 when absent.
                params.put("long",mSharedPreference.getmSharedPreferences().getString("long_position","0.0"));
                params.put("lat",mSharedPreference.getmSharedPreferences().getString("lat_position","0.0"));
                return params;
            }
        };


// Add the request to the RequestQueue.
        ApplicationController.getInstance().addToRequestQueue(stringRequest);
    }


    /**
     * Looks up products by the scanned code with a GET that puts the code in the imei parameter,
     * with offset 0 and limit 5, and adds each returned item whose stock covers the entered
     * quantity.
     */
    private void getProduct(final String imei, final String itemNumberProduct){
        String token=mSharedPreference.getmSharedPreferences().getString("token","");
        String timeStamp=String.valueOf(System.currentTimeMillis()).substring(0,10);
        String url=Constans.URL+"/v1/master/products?token="
                        +token
                        +"&version="
                        +Constans.VERSION
                        +"&timestamp="
                        +timeStamp
                        +"&sku="
                        +"&imei="
                        +imei
                        +"&type="
                        +"&offset="
                        +0
                        +"&limit="
                        +5
                        +"&key=";
        // The token is masked so it does not end up in the log
        Log.e("SalesReportFragment",url.replace("token=" + token, "token=***"));

        JsonObjectRequest objectRequest=new JsonObjectRequest(Request.Method.GET, url,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("SalesReportFragment", "get product= " + response.toString());
                try {
                    // Each element of item_data is checked on its own against the same entered
                    // quantity, so one scan can add several products, each subject to the stock
                    // and duplicate checks.
                    if("200".equals(response.getString("status"))){
                        JSONArray jsonArray = response.getJSONArray("item_data");
                        if (jsonArray.length()!=0) {
                            for (int i=0; i<jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);
                                String quantity = data.getString("quantity");
                                String itemId = data.getString("item_id");
                                String sku = data.getString("sku");
                                String imei1 = data.getString("imei_1");
                                String imei2 = data.getString("imei_2");
                                String priceString = data.getString("price");
                                String fullname = data.getString("fullname");
                                int stock = Integer.valueOf(quantity);
                                int item_number= Integer.valueOf(itemNumberProduct);
                                // The entered quantity must not exceed the stock the server
                                // reports for the item. Both strings must be decimal integers:
                                // Integer.valueOf throws NumberFormatException otherwise, which is
                                // caught below and shown as an input error.
                                if(item_number<=stock) {
                                    // SalesReportFragment.this is needed because the local itemId
                                    // string shadows the field; the new id is checked against the
                                    // field list to reject duplicates.
                                    if(!SalesReportFragment.this.itemId.contains(itemId)) {
                                        SalesReportFragment.this.itemId.add(itemId);
                                        SalesReportFragment.this.itemNumber.add(itemNumberProduct);
                                        SalesReportFragment.this.searchProducts.add(new SearchProduct(itemNumberProduct, itemId, sku, imei1, imei2, priceString, fullname));
                                        SalesReportFragment.this.searchProductAdapter.notifyDataSetChanged();
                                        mDataBarang.setVisibility(View.VISIBLE);
                                        mTotalText.setVisibility(View.VISIBLE);

                                        // Quantity 2 at price 150000 adds 300000 to the total; the
                                        // price is read from data again, giving the same text as
                                        // priceString.
                                        long itemNumber = Long.valueOf(itemNumberProduct);
                                        long price = Long.valueOf(data.getString("price"));
                                        paymentTotal = paymentTotal + itemNumber * price;
                                        mTotalText.setText("Total: " + Utils.nominalFormater(String.valueOf(paymentTotal)));
                                        searchProductAdapter.notifyDataSetChanged();
                                        Log.e("SalesReportFragment", "searchProducts.size(): " + searchProducts.size());

                                    } else {
                                        Toast.makeText(getActivity(), "Barang sudah terdata", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Jumlah barang tidak tersedia", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if("203".equals(response.getString("status"))){
                        // A 203 status carries its text in message; any other status besides 200
                        // produces no feedback.
                        String message=response.getString("message");
                        if(message!=null){
                            Toast.makeText(getContext(),message,Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    // Reached when the entered quantity, a stock value or a price is not a decimal
                    // integer. The loop stops there, so later elements are skipped while earlier
                    // ones stay added.
                    Toast.makeText(getActivity(), "Terjadi kesalahan dalam pengisian data", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // Unlike postActivation, an auth failure here only removes the token, with no
                // redirect to login.
                if(error instanceof  AuthFailureError) {
                    mSharedPreference.removePreferences("token");
                } else if(response!=null && response.data!=null){
                    switch(response.statusCode){
                        case 203:
                            String message=Utils.trimMessage(new String(response.data),"message");
                            if(message!=null){
                                Toast.makeText(getContext(),message, Toast.LENGTH_LONG).show();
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

            @Override
            protected Map<String,String> getParams() throws AuthFailureError{

                Map<String,String> params=new HashMap<>();
                params.put("token",mSharedPreference.getmSharedPreferences().getString("token",""));
                params.put("timestamp",timeStamp);
                return params;
            }
        };

        ApplicationController.getInstance().addToRequestQueue(objectRequest);

    }

    /**
     * Asks for the quantity of the scanned item. Kirim passes the typed text unparsed to
     * getProduct, where Integer.valueOf rejects anything that is not a decimal integer.
     */
    private void showItemNumberDialog(final String imei) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.number_input_dialog, null);
        final EditText numberInputEdit = (EditText) dialogView.findViewById(R.id.number_input);
        alertDialog.setView(dialogView)
                .setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                            getProduct(imei, numberInputEdit.getText().toString());
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the location dialog only when location is not detected. setCancelable(false) stops
     * back presses and outside taps from dismissing it: ok opens the settings screen for
     * GPS_TURN_ON, and close calls the activity's onBackPressed.
     */
    private void showGPSRequestDialog(){
        if(!CyclopsService.isLocationDetected(getContext())) {
            gpsRequireDialog = new AlertDialog.Builder(getContext()).setMessage("Silakan mengaktifkan GPS!").setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            GPS_TURN_ON);
                }
            }).setNegativeButton("close",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getActivity().onBackPressed();
                }
            }).setCancelable(false);
            gpsRequireDialog.show();
        }
    }

    /**
     * Renders searchProducts rows; getItem and getItemId carry no data, so clicks are resolved by
     * position alone.
     */
    private class SearchProductAdapter extends BaseAdapter {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row view on each call; the passed convertView is replaced, not
            // reused.
            convertView = getActivity().getLayoutInflater().inflate(R.layout.item_product_result, null);

            TextView quantityText = (TextView) convertView.findViewById(R.id.quantity_product_text);
            TextView sku = (TextView) convertView.findViewById(R.id.sku_product_text);
            TextView imei1 = (TextView) convertView.findViewById(R.id.imei1_product_text);
            TextView price = (TextView) convertView.findViewById(R.id.price_product_text);
            TextView fullname = (TextView) convertView.findViewById(R.id.fullname_product_text);

            // Even rows get the list colour, and odd rows keep the layout's own background because
            // each view is freshly inflated.
            if (position%2==0) {
                convertView.setBackgroundResource(R.color.colorList);
            }

            quantityText.setText("Qty: " + searchProducts.get(position).getQuantity());
            sku.setText(searchProducts.get(position).getSku());
            // Both IMEIs share one line, shown as imei1/ imei2.
            imei1.setText(searchProducts.get(position).getImei1() + "/ " + searchProducts.get(position).getImei2());
            price.setText("Harga: " + Utils.nominalFormater(searchProducts.get(position).getPrice()));
            fullname.setText(searchProducts.get(position).getFullname());

            notifyDataSetChanged();

            return convertView;

        }
    }
}
