package com.belrotra.currytv.discovery;

/** State of one discovery section, as its panel shows it. */
public enum SectionStatus { LOADING, READY, EMPTY, STALE, UNAVAILABLE, ERROR }
