// Stand-in for the MoPub ad SDK's consent manager, which no package registry serves.
package com.mopub.common.privacy;

public class PersonalInfoManager {

    /**
     * Null: with no ad server to ask, it cannot tell whether GDPR applies, so the app keeps its
     * own country check.
     */
    public Boolean gdprApplies() {
        return null;
    }

    /**
     * With no ad server, no consent is ever passed on, so there is nothing to revoke.
     */
    public void revokeConsent() {
    }
}
