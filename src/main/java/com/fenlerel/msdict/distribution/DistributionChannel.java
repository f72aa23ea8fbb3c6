/*
 * Three distribution-channel constants with lowercase names, so name() returns each exactly as
 * written.
 */
package com.fenlerel.msdict.distribution;

public enum DistributionChannel {
    bemobi, gplay, huawei
}
