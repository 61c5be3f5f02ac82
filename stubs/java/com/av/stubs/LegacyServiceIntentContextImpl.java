/*
 * Skips Robolectric's service-intent check unless the target SDK is 21 or later, so older targets
 * accept any intent.
 */
package com.av.stubs;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the host's rule on implicit service intents (the klaxon is started by its action):
 * Android refuses them only to apps that target Lollipop (21) or later, Robolectric to all. Tests
 * register it with @Config(shadows = LegacyServiceIntentContextImpl.class).
 */
@Implements(className = "android.app.ContextImpl")
public class LegacyServiceIntentContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }
}
