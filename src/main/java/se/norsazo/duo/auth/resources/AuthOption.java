/*
 * Options for the auth flow, each carrying a short string key.
 */
package se.norsazo.duo.auth.resources;

public enum AuthOption {
    REQUIRE_VERIFIED_EMAIL("email"), REQUIRE_VERIFIED_GOOGLE("google"), REQUIRE_VERIFIED_PHONE("phone"), REQUIRE_AMIGO("amigo"),
    IGNORE_CACHE("ignoreCache"), START_WITH_LOGIN("startWithLogin"), REQUIRE_GUARDIAN_APPROVAL("requireGuardianApproval");

    private final String name;

    AuthOption(String s) {
        name = s;
    }

    /**
     * Returns the key, for example "ignoreCache", while name() still gives IGNORE_CACHE.
     */
    public String toString() {
        return this.name;
    }
}
