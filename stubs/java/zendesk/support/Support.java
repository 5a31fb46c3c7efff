package zendesk.support;

import java.util.Locale;

import zendesk.core.Zendesk;

/** Stand-in for the Zendesk SDK's Support (see zendesk.core.Zendesk): nothing to set up. */
public enum Support {
    INSTANCE;

    public void setHelpCenterLocaleOverride(Locale locale) {
    }

    public void init(Zendesk zendesk) {
    }
}
