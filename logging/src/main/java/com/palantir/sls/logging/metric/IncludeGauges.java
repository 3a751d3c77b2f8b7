/*
 * Two-state flag, YES or NO, saying whether gauges are included.
 */
package com.palantir.sls.logging.metric;

public enum IncludeGauges {
    YES,
    NO;
}
