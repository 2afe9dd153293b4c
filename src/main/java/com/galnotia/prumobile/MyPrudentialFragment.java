package com.galnotia.prumobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ThemedReactContext;
import com.galnotia.prumobile.manager.APIManager;
import com.galnotia.prumobile.util.DatabaseHelper;

import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyPrudentialFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyPrudentialFragment extends Fragment {

    private static final String TAG = "MyPrudentialFragment";

    /**
     * The identifier for the fragment in the main activity.
     */
    public static final String MY_PRUDENTIAL_FRAGMENT_TAG = "MY_PRUDENTIAL_WEB";

    /**
     * Parameters passed to the fragment to create the webview.
     */
    private static final String ARG_API = "api";
    private static final String ARG_TITLE = "title";
    private static final String USR_ID = "userID";
    private static final String USR_PW = "userPassword";
    private static final String DES_PAGE = "destinationPageByHome";
    private static final String RS_LOGIN = "RSLogin";

    private static ThemedReactContext mContext;

    //myPrudential API type
    public interface myPrudentialAPIType {
        final int TOUCH_ACTIVATION = 1;
        final int TOUCH_LOGIN = 2;
        final int TOUCH_DISABLE = 3;
        final int MANUAL_LOGIN = 4;
        final int HOME_PAGE_LOGIN = 5;
    }

    private int myPrudentialAPI = -1;
    private String userID = "";
    private String userPassword = "";
    private String destinationPageByHome = "";
    private boolean RSLogin = false;

    private OnFragmentInteractionListener mListener;

    public MyPrudentialFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title MyPru title
     * @return A new instance of fragment MyPrudentialFragment.
     */
    public static MyPrudentialFragment newInstance(String title) {
        return newInstance(title, 0, "", "", mContext);
    }

    public static MyPrudentialFragment newInstance(String title, double api, String userID, String userPW, ThemedReactContext myContext) {
        mContext = myContext;
        MyPrudentialFragment fragment = new MyPrudentialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_API, (int)api);
        args.putString(USR_ID, userID);
        args.putString(USR_PW, userPW);
        args.putString(DES_PAGE, "");
        args.putBoolean(RS_LOGIN, false);
        fragment.setArguments(args);
        return fragment;
    }

    public static MyPrudentialFragment newInstance(double api, String userID, String userPW, String destinationPage, ThemedReactContext myContext, boolean RSLogin) {
        mContext = myContext;
        MyPrudentialFragment fragment = new MyPrudentialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_API, (int)api);
        args.putString(USR_ID, userID);
        args.putString(USR_PW, userPW);
        args.putString(DES_PAGE, destinationPage);
        args.putBoolean(RS_LOGIN, RSLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myPrudentialAPI = getArguments().getInt(ARG_API);
            userID = getArguments().getString(USR_ID);
            userPassword = getArguments().getString(USR_PW);
            destinationPageByHome = getArguments().getString(DES_PAGE);
            RSLogin = getArguments().getBoolean(RS_LOGIN);
            //for touch login
            String androidID = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            DatabaseHelper databaseHelper = DatabaseHelper.getHelper();
            databaseHelper.setXmlToDatabase("id", userID);
            databaseHelper.setXmlToDatabase("p", userPassword);
            databaseHelper.setXmlToDatabase("fingerprint-device", androidID);
        }
    }

    /**
     * Inflates the layout and places a browser fragment in it.
     *
     * @param inflater           {@link LayoutInflater} object.
     * @param container          The root view to inflate the fragment in to.
     * @param savedInstanceState {@link Bundle} object.
     * @return The inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = Objects.requireNonNull(getActivity()).getIntent();
        if (myPrudentialAPI == 0 && intent != null && intent.hasExtra("MY_PRUDENTIAL_API")) {
            myPrudentialAPI = intent.getIntExtra("MY_PRUDENTIAL_API", myPrudentialAPI);
        }

        View view = inflater.inflate(R.layout.fragment_my_prudential, container, false);

        String urlString = getMyPrudentialURL(myPrudentialAPI);
        Fragment browserFragment = RSLogin ? BrowserFragment.newInstance(urlString, destinationPageByHome, myPrudentialAPI, LoginUtil.UtilityBarType.MY_PRUDENTIAL, RSLogin) : BrowserFragment.newInstance(urlString, null, null, LoginUtil.UtilityBarType.MY_PRUDENTIAL, null, "myPrudential", myPrudentialAPI, mContext);
        getChildFragmentManager().beginTransaction().replace(R.id.myprudential_fragment_container, browserFragment, "BROWSER").commit();

        return view;
    }

    public static String getMyPrudentialURL(int myPrudentialAPI) {
        String urlString = "";
        switch (myPrudentialAPI) {
            case myPrudentialAPIType.TOUCH_ACTIVATION:
                urlString = APIManager.LoginByPassword().request().url().toString();
                break;
            case myPrudentialAPIType.TOUCH_LOGIN:
                urlString = APIManager.LoginByToken().request().url().toString();
                break;
            case myPrudentialAPIType.MANUAL_LOGIN:
                urlString = APIManager.LoginByPassword().request().url().toString();
                break;
            case myPrudentialAPIType.HOME_PAGE_LOGIN:
                urlString = APIManager.LoginByHomePage().request().url().toString();
                break;
        }
        return urlString;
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
