package com.galnotia.prumobile;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnotia.prumobile.service.CWSHttpService;
import com.galnotia.prumobile.util.Util;

/**
 * A simple {@link Fragment} subclass that shows the member site in a {@link BrowserFragment}.
 * The site is opened in the language the app currently uses (Util.lang, "en" or "zh").
 * Activities that contain this fragment may implement the
 * {@link WebviewFragment.OnFragmentInteractionListener} interface.
 */
public class WebviewFragment extends Fragment {

    public WebviewFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout and places a browser fragment for the member site in it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // e.g. <CWS_URL>scws/member?locale=en
        String urlString = CWSHttpService.Factory.create().MY_PRUDENTIAL_WEB_URL(Util.lang)
                .request().url().toString();
        Fragment browserFragment = BrowserFragment.newInstance(urlString, "", 0,
                LoginUtil.UtilityBarType.MY_PRUDENTIAL, false);
        getChildFragmentManager().beginTransaction().replace(R.id.webview_fragment_container, browserFragment, "BROWSER").commit();

        return view;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
