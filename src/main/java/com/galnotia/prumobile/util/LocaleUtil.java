package com.galnotia.prumobile.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleUtil {
    // define your own locale
    private static Locale sLocale = Locale.getDefault();

    public static Locale getLocale() {
        return sLocale;
    }

    // this one sets the locale and updates
    // the application configuration to reflect the change
    public static void setLocale(Locale locale, Context context) {
        sLocale = locale;
        if (sLocale != null) {
            Locale.setDefault(sLocale);
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            conf.setLocale(locale);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }
}
