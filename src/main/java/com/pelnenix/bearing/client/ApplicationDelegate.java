/*
 * Starts the app. On creation it stores the application context in a static field that getContext
 * returns. It then installs a default uncaught-exception handler that writes a crash report and
 * passes the throwable on to whichever handler was installed before it.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The application. Keeps its context for the rest of the app and saves a crash report for any
 * uncaught exception.
 */
public class ApplicationDelegate extends Application {

    /**
     * Null until onCreate runs, so getContext returns null to any caller that runs earlier.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The crash is saved, then handed on to the handler that was there before, so the app
        // still ends as it would have.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            CrashReporter.getInstance().saveCrashReportToFile(throwable);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
