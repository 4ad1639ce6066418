/*
 * Gives, for the current profile, channel visibility, display labels, the profile id and a
 * revision number.
 */
package com.belrotra.currytv.discovery;

import com.belrotra.currytv.model.Channel;

/** Profile-dependent channel visibility and labels. */
public interface DiscoveryAccess {
    boolean canSee(Channel channel);
    String label(Channel channel);
    String profileId();
    long revision();
}
