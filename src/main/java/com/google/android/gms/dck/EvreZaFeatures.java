/*
 * Publishes two feature descriptors, each built from a name and the number 1L, and gathers both
 * into FEATURES.
 */
package com.google.android.gms.dck;

import com.google.android.gms.common.Feature;

public final class EvreZaFeatures {
    public static final Feature[] FEATURES;
    public static final Feature MANAGEMENT_FEATURE = new Feature("dck_management", 1L);
    public static final Feature APIS_FEATURE = new Feature("dck_apis", 1L);

    static {
        FEATURES = new Feature[]{MANAGEMENT_FEATURE, APIS_FEATURE};
    }
}
