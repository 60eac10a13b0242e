// Stand-in for the MoPub ad SDK's consent manager, which no package registry serves.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean consentGranted;

    /**
     * Null: with no ad server to ask, it cannot tell whether GDPR applies, so the app keeps its
     * own country check.
     */
    public Boolean gdprApplies() {
        return null;
    }

    /**
     * Consent is only kept here: with no ad server, it is passed on to nobody.
     */
    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }

    public boolean canCollectPersonalInformation() {
        return consentGranted;
    }
}
