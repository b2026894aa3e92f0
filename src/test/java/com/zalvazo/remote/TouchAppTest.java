/*
 * Checks that Robolectric, reading the app manifest, creates TouchApp as the application object.
 */
package com.zalvazo.remote;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchAppTest {
    @Test
    public void androidCreatesTouchAppFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TouchApp);
    }
}
