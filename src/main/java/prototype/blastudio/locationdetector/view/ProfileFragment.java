/*
 * Fragment that shows the signed-in username and dealer name, reading the values sign-in stored
 * each time its view is created; it does no network work and changes nothing.
 */
package prototype.blastudio.locationdetector.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import prototype.blastudio.locationdetector.R;
import prototype.blastudio.locationdetector.model.SharedPreference;

public class ProfileFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        SharedPreference mSharedPreference = SharedPreference.getInstance();
        // Init runs again here so that reading works whatever ran first.
        mSharedPreference.Init(getActivity());
        TextView username = (TextView) view.findViewById(R.id.profile_username);
        TextView dealer = (TextView) view.findViewById(R.id.profile_dealer);
        // Absent keys read as empty, which leaves only the label prefixes.
        username.setText("Username: " + mSharedPreference.getmSharedPreferences().getString("username", ""));
        dealer.setText("Dealer: " + mSharedPreference.getmSharedPreferences().getString("dealer_name", ""));
        return view;
    }
}
