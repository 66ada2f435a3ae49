/*
 * Holds the process-wide application object and a static registry of completion callbacks keyed by
 * increasing integer ids. Other code registers a callback with registerTask and may drop it again
 * by id. runAllTasks, which onConnectionLost calls, fires every remaining callback and then
 * empties the registry. onCreate publishes the instance and its context for static access, and
 * when the stored "locale" preference is set it fixes a locale that onConfigurationChanged
 * reapplies on every later configuration change.
 */
package net.pelvania.hackers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.pelvania.hackers.Modules.LocaleUtils;
import net.pelvania.hackers.util.callbacks.OnCompleteCallback;

public class App extends Application {
    private Context appContext = null;
    public static App instance;
    /**
     * Shared across the process; runAllTasks walks it in HashMap order, which is not guaranteed to
     * match registration order.
     */
    public static Map<Integer, OnCompleteCallback> tasks = new HashMap<>();
    public static int nextTaskId = 0;
    public static int netLevel = 1;
    public static long launchTime;
    private Activity currentActivity;

    private Locale locale = null;

    public static int registerTask(OnCompleteCallback callback) {
        tasks.put(App.nextTaskId, callback);
        // Returns the current id and then increments it, so the first call returns 0 and the next
        // returns 1; ids are not reused while the process lives.
        return(App.nextTaskId++);
    }

    public static void unregisterTask(int taskId) {
        tasks.remove(taskId);
    }

    public static App getInstance() {
        return instance;
    }

    public static void runAllTasks() {
        // Callbacks must not register or unregister tasks while this loop runs, because a HashMap
        // throws ConcurrentModificationException when changed during iteration over its entry set.
        for (Map.Entry<Integer, OnCompleteCallback> entry : tasks.entrySet()) {
            entry.getValue().onComplete();
        }
        // Clearing after the loop means each registered callback fires at most once.
        tasks.clear();
    }

    public static void onConnectionLost() {
        runAllTasks();
    }

    public Context getAppContext() {
        // appContext is only set in onCreate, so callers rely on onCreate having run first.
        if (appContext == null) {
            new App();
        }
        return appContext;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // locale is non-null only when onCreate found a non-default preference; reapplying it
        // keeps a system configuration change from replacing the chosen language.
        if (locale != null) {
            config.setLocale(locale);
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        appContext = getApplicationContext();

        // A missing preference reads as "default", which leaves the system locale alone.
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "default");

        if (!lang.equals("default")) {
            // Every stored value other than "default" selects the "en" locale here.
            locale = new Locale("en");
            LocaleUtils.setLocale(locale);
            LocaleUtils.applyLocale(this, getBaseContext().getResources().getConfiguration());
        } else
            locale = null;
    }
}
