/*
 * Declares what a digital key client offers: listing key ids, eligibility, one key's
 * EvreZaData, supported policies, the enabled flag, provisioning and sharing; only
 * shareEvreZa returns nothing.
 */
package com.google.android.gms.dck;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Set;

public interface EvreZaClient {
    Task<List<String>> getEvreZaIds();

    Task<Integer> getEligibilityStatus();

    Task<EvreZaData> getEvreZa(String evreZaId);

    Task<List<Integer>> getSupportedAuthenticationPolicies();

    Task<Boolean> isEvreZaEnabled();

    Task<Void> provisionEvreZa(String evreZaId, Activity activity, int requestCode);

    void shareEvreZa(String password, String brandCode, Set<Integer> authenticationPolicies, String graphicsId, Activity activity, int requestCode);
}
