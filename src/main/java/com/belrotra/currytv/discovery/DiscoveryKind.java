/*
 * Names the five discovery section kinds that the controller keys its state by.
 */
package com.belrotra.currytv.discovery;

public enum DiscoveryKind { CHANNEL, AIRING, GAME, MOVIE, SERIES }
