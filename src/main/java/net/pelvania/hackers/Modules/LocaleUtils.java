/*
 * Keeps one process-wide locale: setLocale records it and, when non-null, makes it the JVM
 * default; applyLocale pushes it into the application's resources, but only below API level 17 and
 * only once a locale is set.
 */
package net.pelvania.hackers.Modules;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleUtils {

    private static Locale currentLocale;

    public static void applyLocale(Application application, Configuration config){
        if (currentLocale != null && Build.VERSION.SDK_INT < 17){
            // Copies the configuration so the caller's object is left unchanged.
            Configuration newConfig = new Configuration(config);
            newConfig.locale = currentLocale;
            Resources resources = application.getBaseContext().getResources();
            resources.updateConfiguration( newConfig, resources.getDisplayMetrics() );
        }
    }

    public static void setLocale(Locale locale){
        currentLocale = locale;
        if (currentLocale != null) {
            Locale.setDefault(locale);
        }
    }

}
