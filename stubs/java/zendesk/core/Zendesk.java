package zendesk.core;

import android.content.Context;

/**
 * Stand-in for the Zendesk SDK's Zendesk (not served on Maven Central; a signed-in support
 * service that can't be had here). Nothing to set up: its screens (zendesk.support.*Activity)
 * are plain local screens that show what they were asked for.
 */
public enum Zendesk {
    INSTANCE;

    public void init(Context context, String url, String applicationId, String oauthClientId) {
    }

    public void setIdentity(JwtIdentity identity) {
    }
}
