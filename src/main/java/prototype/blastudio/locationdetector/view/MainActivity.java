/*
 * Launcher that routes on the stored token: without one it opens sign-in and closes, and with one
 * it shows the main layout, starts the GPS service and places the first fragment.
 */
package prototype.blastudio.locationdetector.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import prototype.blastudio.locationdetector.R;
import prototype.blastudio.locationdetector.model.SharedPreference;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreference mSharedPreference = SharedPreference.getInstance();
        mSharedPreference.Init(getApplicationContext());
        // A missing token reads as empty; the early return skips the layout and the service.
        if (mSharedPreference.getmSharedPreferences().getString("token", "").isEmpty()) {
            startActivity(new Intent(this, UserLoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        startService(new Intent(this, CyclopsService.class));
        // After recreation the fragment manager restores its fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new SalesReportFragment())
                    .commit();
        }
    }
}
