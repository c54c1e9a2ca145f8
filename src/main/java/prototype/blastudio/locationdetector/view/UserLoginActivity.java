/*
 * Sign-in screen whose button posts the typed username and password as a form body to the auth
 * endpoint on the shared Volley queue. A JSON reply with status 200 stores the token, username and
 * dealer name and reopens MainActivity, whose token check then passes. Status 203 toasts the
 * server's message. Any other status, an unparsable reply or a network error only prints a stack
 * trace and leaves the screen as it is.
 */
package prototype.blastudio.locationdetector.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import prototype.blastudio.locationdetector.R;
import prototype.blastudio.locationdetector.controller.ApplicationController;
import prototype.blastudio.locationdetector.model.Constans;
import prototype.blastudio.locationdetector.model.SharedPreference;

public class UserLoginActivity extends AppCompatActivity {

    private EditText mUsernameEdit, mPasswordEdit;
    private Button mLoginButton;
    SharedPreference mSharedPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mLoginButton = (Button) findViewById(R.id.login_button);

        // Set before the button can fire, because the success handler writes through it.
        mSharedPreference = SharedPreference.getInstance();
        mSharedPreference.Init(getApplicationContext());

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at tap time, so the latest text is sent; empty fields go as
                // empty strings.
                login(mUsernameEdit.getText().toString(), mPasswordEdit.getText().toString());
            }
        });
    }

    private void login(final String username, final String password) {
        // Unix time in seconds
        String timeStamp = String.valueOf(System.currentTimeMillis()).substring(0,10);
        // Version and timestamp travel in the query string, while the credentials go in the body
        // built by getParams.
        String url = Constans.URL + "/v1/auth/login" +
                "?version=" + Constans.VERSION +
                "&timestamp=" + timeStamp;

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if ("200".equals(jsonResponse.getString("status"))) {
                        // A missing key makes getString throw before apply, so nothing is stored
                        // and the screen stays.
                        mSharedPreference.getmSharedPreferences().edit()
                                .putString("token", jsonResponse.getString("token"))
                                .putString("username", jsonResponse.getString("username"))
                                .putString("dealer_name", jsonResponse.getString("dealer_name"))
                                .apply();
                        // Finishing removes sign-in from the back stack; the tests also wait on
                        // isFinishing to know the reply arrived.
                        startActivity(new Intent(UserLoginActivity.this, MainActivity.class));
                        finish();
                    } else if ("203".equals(jsonResponse.getString("status"))) {
                        Toast.makeText(UserLoginActivity.this, jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Built from the captured final arguments, so each request carries the values of
                // its own tap.
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        // Volley delivers both listeners on the main thread, so the handlers may touch views and
        // start activities.
        ApplicationController.getInstance().addToRequestQueue(request);
    }
}
