/*
 * Records the profile, revision and owner requirement captured when a UI action began. valid
 * reports whether that action still applies to the current state.
 */
package com.belrotra.currytv.features;

public final class UiActionScope {
    private final String profile;
    private final long revision;
    private final boolean ownerRequired;

    public UiActionScope(String profile, long revision, boolean ownerRequired) {
        this.profile = profile;
        this.revision = revision;
        this.ownerRequired = ownerRequired;
    }

    /**
     * True only while alive, with the same non-null profile and equal revision; owner status is
     * needed only when required.
     */
    public boolean valid(String currentProfile, long currentRevision,
                         boolean alive, boolean currentIsOwner) {
        return alive && profile != null && profile.equals(currentProfile)
                && revision == currentRevision
                && (!ownerRequired || currentIsOwner);
    }
}
