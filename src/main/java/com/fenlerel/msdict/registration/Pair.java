package com.fenlerel.msdict.registration;

/**
 * Two values returned together, as by DeviceIdentifier.resolveDeviceId.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
