/*
 * Publishes two feature descriptors, each built from a name and the number 1L, and gathers both
 * into FEATURES.
 */
package com.google.android.gms.dck;

import com.google.android.gms.common.c_2;

public final class EvreZaFeatures {
    public static final c_2[] FEATURES;
    public static final c_2 MANAGEMENT_FEATURE = new c_2("dck_management", 1L);
    public static final c_2 APIS_FEATURE = new c_2("dck_apis", 1L);

    static {
        c_2[] features = {MANAGEMENT_FEATURE, APIS_FEATURE};
        FEATURES = features;
    }
}
