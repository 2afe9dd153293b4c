/*
 * Sets up the process before any screen opens. This covers the React Native host and its package
 * list, static access to the application instance and asset properties, native library loading, a
 * VM policy and an encrypted greenDAO database. onCreate must finish before getInstance or
 * getDaoSession return non-null values. The database key comes from KeystoreManager before
 * setDatabase opens the file. createAdditionalReactPackages hands the list from getPackages to the
 * navigation host.
 */
package com.galnotia.prumobile;

import android.os.StrictMode;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.avishayil.rnrestart.ReactNativeRestartPackage;
import com.bitgo.randombytes.RandomBytesPackage;
import com.chirag.RNMail.RNMail;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.lugg.ReactNativeConfig.ReactNativeConfigPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.peel.react.TcpSocketsModule;
import com.peel.react.rnos.RNOSModule;
import com.galnotia.prumobile.CheckDeviceRoot.CheckDeviceRootPackage;
import com.galnotia.prumobile.CheckDeviceRoot.RootPermissionManager;
import com.galnotia.prumobile.EncryptForSoap.EncryptForSoapPackage;
import com.galnotia.prumobile.Fingerprint.FingerprintPackage;
import com.galnotia.prumobile.ReactNativeModule.SecureStoragePackage;
import com.galnotia.prumobile.model.object.DaoMaster;
import com.galnotia.prumobile.model.object.DaoSession;
import com.galnotia.prumobile.ocr.ocrPackage;
import com.galnotia.prumobile.util.AssetPropertyManager;
import com.galnotia.prumobile.util.DatabaseUpgradeHelper;
import com.galnotia.prumobile.util.KeystoreManager;
import com.galnotia.prumobile.util.Log;
import com.galnotia.prumobile.util.UtilityModule;
import com.galnotia.prumobile.util.UtilityPackage;
import com.reactlibrary.IntercomPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;
import com.reactnativenavigation.react.ReactGateway;
import com.rnfs.RNFSPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.tealiumreactnative.TealiumPackage;
import com.tradle.react.UdpSocketsModule;
import com.zyu.ReactNativeWheelPickerPackage;

import fr.greweb.reactnativeviewshot.RNViewShotPackage;

import io.invertase.firebase.RNFirebasePackage;
import io.invertase.firebase.fabric.crashlytics.RNFirebaseCrashlyticsPackage;
import io.realm.react.RealmReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class MainApplication extends NavigationApplication {

    private static final String TAG = "MainApplication";

    /**
     * Shared database session, created in onCreate and handed out through getDaoSession.
     */
    private static DaoSession mDaoSession;

    private static String APP_URL;
    private static String APP_KEY;
    private static boolean isShowDailyInvestmentImportantNote = true;

    private static List<Integer> selectedOptions = new ArrayList<>();
    private static int selectedPlanId;

    /**
     * Set first thing in onCreate; getInstance returns null before that.
     */
    private static MainApplication application;
    public static Integer homeMenuLayoutId;

    public static AssetPropertyManager assetPropertyManager;

    @Override
    protected ReactGateway createReactGateway() {

        // The host is told the JavaScript entry module is named index and receives the additional
        // packages; the gateway gets the same debug flag.
        NavigationReactNativeHost host = new NavigationReactNativeHost(this, isDebug(), createAdditionalReactPackages()) {
            @Override
            protected String getJSMainModuleName() {
                return "index";
            }
        };

        return new ReactGateway(this, isDebug(), host);
    }


    protected List<ReactPackage> getPackages() {
        // Arrays.asList gives a fixed-size list, so callers cannot add packages to it; the last
        // group are this app's own native modules.
        return Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new RNFirebasePackage(),
                new RNFirebaseCrashlyticsPackage(),
                new RealmReactPackage(),
                new RNFetchBlobPackage(),
                new RNFSPackage(),
                new ReactNativePushNotificationPackage(),
                new MapsPackage(),
                new RNMail(),
                new ReactNativeWheelPickerPackage(),
                new RNDeviceInfo(),
                new TealiumPackage(),
                new RNViewShotPackage(),
                new IntercomPackage(),
                new VectorIconsPackage(),
                new UdpSocketsModule(),
                new TcpSocketsModule(),
                new ReactNativeRestartPackage(),
                new RandomBytesPackage(),
                new RNOSModule(),
                new RNI18nPackage(),
                new RNGestureHandlerPackage(),
                new ReactNativeConfigPackage(),

                new WebviewPackage(),
                new FingerprintPackage(),
                new ocrPackage(),

                new DeepLinkHandlerPackage(),
                new UtilityPackage(),

                new CheckDeviceRootPackage(),
                new SecureStoragePackage(),
                new EncryptForSoapPackage()

        );
    }

    @Override
    public boolean isDebug() {
        // Always release mode; the value is passed to both the host and the gateway.
        return false;
    }

    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        return getPackages();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        application = this;

        // Exposed statically, so it is only available after onCreate reaches this line.
        assetPropertyManager = new AssetPropertyManager(this);

        UtilityModule.init(this);
        RootPermissionManager.init(this);

        SoLoader.init(this, false);
        SoLoader.init(this, false);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A builder with no detections set yields a policy that checks nothing, replacing any VM
        // policy set earlier.
        StrictMode.setVmPolicy(builder.build());

        // The database key comes from the keystore, so initialise it first
        KeystoreManager keystoreManager = new KeystoreManager(this);
        String key = keystoreManager.keystoreInit();
        setDatabase(key);
    }

    /**
     * Opens the encrypted database with the keystore key and creates the session. On any exception
     * the database file is deleted and recreated empty with the same key, so stored data is lost.
     * A failure on that retry is not caught here.
     */
    private void setDatabase(String key) {
        try {
            DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(this
                    , Config.DB_NAME, null);
            Database db = helper.getEncryptedWritableDb(key);
            DaoMaster daoMaster = new DaoMaster(db);
            mDaoSession = daoMaster.newSession();
        } catch (Exception ex) {
            Log.e(TAG, "setDB error");
            deleteDatabase(Config.DB_NAME);
            DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(this
                    , Config.DB_NAME, null);
            Database db = helper.getEncryptedWritableDb(key);
            DaoMaster daoMaster = new DaoMaster(db);
            mDaoSession = daoMaster.newSession();

        }
    }

    /**
     * Null until onCreate has run setDatabase.
     */
    public static DaoSession getDaoSession() {
        return mDaoSession;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static MainApplication getInstance() {
        return application;
    }
}
