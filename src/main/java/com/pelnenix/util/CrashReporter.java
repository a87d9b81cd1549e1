package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Saves crash reports to a file and lets the user send them by e-mail.
 */
public class CrashReporter {

    private static CrashReporter instance;

    /**
     * Created lazily on first call and then reused.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Persists a crash report to a file.
     * @param throwable Crash exception to save
     */
    public void saveCrashReportToFile(Throwable throwable) {
        // Timestamps are written in UTC. The "z" pattern appends the zone name, so readers need
        // not guess the device's offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(utcTimeZone);
        String crashDate = "CC App Crash Date: " + sdf.format(Calendar.getInstance(utcTimeZone).getTime());
        String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String sha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File crashFile = getCrashFile();
        // Only one report is kept. A new crash replaces the previous file.
        if (crashFile.exists()) {
            crashFile.delete();
        }

        // Creates the files directory if it is missing, so createNewFile does not fail for lack of
        // a parent.
        if (crashFile.getParentFile() != null && !crashFile.getParentFile().exists()) {
            crashFile.getParentFile().mkdirs();
        }
        try {
            crashFile.createNewFile();
            PrintWriter out = new PrintWriter(crashFile);
            out.println(crashDate);
            out.println(appOid);
            out.println(environment);
            out.println(sha);
            out.println(releaseVersion);
            // The event line appears only when an event is selected, although eventOid is built
            // above regardless.
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                out.println(eventOid);
            }

            // println adds its own line break, so this leaves blank lines between the header and
            // the stack trace.
            out.println("\n\n");

            throwable.printStackTrace(out);
            out.close();
        } catch (IOException ignore) {
            // Don't do anything if the crash could not be saved
        }
    }

    /**
     * Returns true if a crash file exists
     */
    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    /**
     * Allows user to send a crash report file to someone they choose.
     */
    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // The context may not be an Activity. Starting an activity from a non-Activity context
        // requires this flag on the intent that is started, so the chooser below carries it too.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // We're saving crash report to internal folder, so we need to give the
        // recipient app read permissions in order to access the attachment.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final File crashFile = getCrashFile();
        // The attachment is added only when a report exists. Otherwise the email is sent without
        // it. The authority must match the FileProvider declared for this app, and its paths must
        // cover the files directory.
        if (crashFile.exists()) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.pelnenix.app0sYA9QIofJ.file.provider", crashFile));
        }
        try {
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.universal_action_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return If user is admin @ App level, the user's display email,
     * otherwise the support email address
     */
    protected String getEmailRecipient() {
        // App-level admins receive the report at their own address. Everyone else uses the fixed
        // support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        }
        return "crashreports@example.com";
    }

    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }

}
