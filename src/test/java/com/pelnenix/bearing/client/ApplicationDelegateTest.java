/*
 * Checks under Robolectric that the running application is ApplicationDelegate, that its static
 * context is that same object, and that the game, HTTP-retry and file content providers are
 * registered. provider acquires a client for each authority. It fails the test with the provider's
 * name if none answers, and otherwise returns the provider object for a type check.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderClient;

import androidx.core.content.FileProvider;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDelegateTest {

    @Test
    public void appStartsWithItsThreeProviders() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof ApplicationDelegate);
        assertSame(application, ApplicationDelegate.getContext());

        assertTrue(provider(application, "game") instanceof GameContentProvider);
        assertTrue(provider(application, "httpretry") instanceof HttpRetryContentProvider);
        assertTrue(provider(application, "file") instanceof FileProvider);
    }

    private static Object provider(Application application, String name) {
        ContentProviderClient client = application.getContentResolver()
                .acquireContentProviderClient("com.pelnenix.app0sYA9QIofJ." + name + ".provider");
        assertNotNull(name, client);
        // getLocalContentProvider returns the provider object itself when it runs in this process,
        // which lets instanceof check its class.
        return client.getLocalContentProvider();
    }
}
