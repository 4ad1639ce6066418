/*
 * Describes where a result can be opened, and builds its stable id through three factory methods.
 * The constructor is private, so every instance gets an id whose prefix matches the factory that
 * made it. Fields that do not apply to a kind hold 0, -1 or empty strings, never null.
 */
package com.belrotra.currytv.discovery;

/** Immutable place a discovery result can be opened: a channel, an airing or a library title. */
public final class DiscoveryTarget {
    public final DiscoveryKind kind;
    /**
     * Starts with the kind, so ids of different kinds never collide, e.g. "channel:42".
     */
    public final String stableId;
    public final int channelId;  // -1 for library titles.
    /**
     * Zero except for airings, which carry the slot's start and end as given.
     */
    public final long startMs;
    public final long endMs;
    public final String episodeId;
    public final String source;
    public final String providerId;

    private DiscoveryTarget(DiscoveryKind kind, String stableId, int channelId, long startMs, long endMs,
                            String episodeId, String source, String providerId) {
        this.kind = kind;
        this.stableId = stableId;
        this.channelId = channelId;
        this.startMs = startMs;
        this.endMs = endMs;
        this.episodeId = episodeId;
        this.source = source;
        this.providerId = providerId;
    }

    public static DiscoveryTarget channel(int channelId) {
        // Example: channel(42) gives stableId "channel:42", with empty episode, source and
        // provider fields.
        return new DiscoveryTarget(DiscoveryKind.CHANNEL, "channel:" + channelId, channelId, 0L, 0L, "", "", "");
    }

    /**
     * The free-form episode id comes last in the stable id, so the numbers before it stay
     * unambiguous.
     */
    public static DiscoveryTarget airing(int channelId, long startMs, long endMs, String episodeId) {
        return new DiscoveryTarget(DiscoveryKind.AIRING,
                "airing:" + channelId + ":" + startMs + ":" + endMs + ":" + episodeId,
                channelId, startMs, endMs, episodeId, "", "");
    }

    /**
     * kind is chosen by the caller and enters the id through its toString. Source and providerId
     * are joined with ':' as given, so source "p" and provider "7" end the id with ":p:7".
     */
    public static DiscoveryTarget vod(String source, DiscoveryKind kind, String providerId) {
        return new DiscoveryTarget(kind, "vod:" + kind + ":" + source + ":" + providerId,
                -1, 0L, 0L, "", source, providerId);
    }
}
