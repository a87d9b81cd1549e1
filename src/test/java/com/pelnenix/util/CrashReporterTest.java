/*
 * Tests CrashReporter under Robolectric. A crash that reaches the default uncaught-exception
 * handler must be written to crash_report.txt in the files directory and passed on to the handler
 * set before the app's. The tests also check the report's header, and how sendCrashReportViaEmail
 * builds its mail chooser or shows a toast. setUp clears the selected event and the user's admin
 * flag and email before each test, because they are static and the report and mail read them.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /** The crash that the handler before the app's own was handed. */
    private static Throwable handedOn;

    private Application application;

    @BeforeClass
    public static void installHandlerBeforeApp() {
        // Set before the application installs its own handler, so ApplicationDelegate keeps this
        // one as the handler it passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn = throwable);
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Event.setSelectedEventOid(null);
        User.getInstance().setAdminAtAppLevel(false);
        User.getInstance().setDisplayEmail(null);
    }

    @Test
    public void uncaughtCrashIsSavedAndHandedOnAndNextSaveReplacesIt() throws Exception {
        RuntimeException crash = new RuntimeException("first crash");
        assertFalse(CrashReporter.getInstance().crashReportExists());
        // Calls the installed handler directly, so the test thread keeps running while the report
        // is written and the earlier handler records the throwable.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn);
        assertTrue(CrashReporter.getInstance().crashReportExists());
        String report = readReport();
        // With no event selected, the header has no event line, and three blank lines separate it
        // from the stack trace; the date is checked only by its shape.
        assertTrue(report, report.matches("CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC\n"
                + "CC App Oid: app0sYA9QIofJ\nCC Build Environment: development\nCC Build Sha: dev\n"
                + "CC Release Version: 1.0\n\n\n\njava.lang.RuntimeException: first crash\n\tat (?s).*"));

        Event.setSelectedEventOid("event-7");
        // Saving again with event-7 selected replaces the old file: an event line follows the
        // release version, and the first crash is gone.
        CrashReporter.getInstance().saveCrashReportToFile(new IllegalStateException("second crash"));
        report = readReport();
        assertTrue(report, report.contains("CC Release Version: 1.0\nCC Event Oid: event-7\n\n\n\n"
                + "java.lang.IllegalStateException: second crash"));
        assertFalse(report.contains("first crash"));
    }

    @Test
    public void reportIsMailedToSupportWithTheReportAttached() {
        CrashReporter.getInstance().saveCrashReportToFile(new RuntimeException());
        Intent mail = sendAndGetMail();

        // With no admin signed in, the mail goes to the fixed support recipient and attaches the
        // saved report through the file provider's content URI.
        assertArrayEquals(new String[]{"crashreports@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The crash report of Bearing is attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.pelnenix.app0sYA9QIofJ.file.provider/files/crash_report.txt"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void adminGetsTheMailWithoutAttachmentWhenThereIsNoReport() {
        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@example.org");
        Intent mail = sendAndGetMail();

        // For an admin, the recipient is the user's own display email, and with no saved report
        // there is no attachment.
        assertArrayEquals(new String[]{"admin@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void toastWhenNoAppTakesTheMail() {
        // checkActivities makes startActivity fail when no activity matches the intent, which
        // simulates having no mail app.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals(application.getString(R.string.no_email_app_toast), ShadowToast.getTextOfLatestToast());
    }

    private Intent sendAndGetMail() {
        CrashReporter.getInstance().sendCrashReportViaEmail();
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        return mail;
    }

    private String readReport() throws Exception {
        return new String(Files.readAllBytes(new File(application.getFilesDir(), "crash_report.txt").toPath()));
    }
}
