/*
 * Declares what a digital key client offers: listing key ids, eligibility, one key's
 * EvreZaData, supported policies, the enabled flag, provisioning and sharing; only
 * shareEvreZa returns nothing.
 */
package com.google.android.gms.dck;

import android.app.Activity;

import h.k.a.c.g.i_2;

import java.util.List;
import java.util.Set;

public interface EvreZaClient {
    i_2<List<String>> getEvreZaIds();

    i_2<Integer> getEligibilityStatus();

    i_2<EvreZaData> getEvreZa(String evreZaId);

    i_2<List<Integer>> getSupportedAuthenticationPolicies();

    i_2<Boolean> isEvreZaEnabled();

    i_2<Void> provisionEvreZa(String provisioningData, Activity activity, int requestCode);

    void shareEvreZa(String evreZaId, String recipient, Set<Integer> authenticationPolicies, String message, Activity activity, int requestCode);
}
