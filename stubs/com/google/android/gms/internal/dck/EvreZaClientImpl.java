/*
 * Stand-in for the Play Services class that implements the digital-key client (not served by any
 * registry), written for this project: a plain in-memory device service. It holds the keys that
 * pairing adds, answers the queries from them and from the device settings below, and opens the
 * pairing and show screens through the given activity with the given request code. The pairing
 * screen's intent carries the new key under EXTRA_DIGITAL_KEY_DATA, as its result does.
 */
package com.google.android.gms.internal.dck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.dck.EvreZaAccessProfile;
import com.google.android.gms.dck.EvreZaClient;
import com.google.android.gms.dck.EvreZaData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EvreZaClientImpl implements EvreZaClient {
    public static final String ACTION_PAIR = "com.google.android.gms.dck.PAIR";
    public static final String ACTION_SHOW = "com.google.android.gms.dck.SHOW";
    public static final String EXTRA_DIGITAL_KEY_DATA = "EXTRA_DIGITAL_KEY_DATA";

    /** The device's settings: digital keys enabled, eligibility code, supported pairing types. */
    public static volatile boolean enabled = true;
    public static volatile int eligibilityStatus = 0;
    public static volatile List<Integer> authenticationPolicies = Collections.singletonList(0);

    private static final Map<String, EvreZaData> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Context context;

    public EvreZaClientImpl(Context context) {
        this.context = context;
    }

    /** Puts a key on the device, as pairing does, and forgets every key on null. */
    public static void putKey(EvreZaData key) {
        if (key == null) {
            KEYS.clear();
        } else {
            KEYS.put(key.getEvreZaId(), key);
        }
    }

    @Override
    public Task<List<String>> getEvreZaIds() {
        synchronized (KEYS) {
            return Tasks.forResult(new ArrayList<>(KEYS.keySet()));
        }
    }

    @Override
    public Task<Integer> getEligibilityStatus() {
        return Tasks.forResult(eligibilityStatus);
    }

    @Override
    public Task<EvreZaData> getEvreZa(String evreZaId) {
        EvreZaData key = KEYS.get(evreZaId);
        return key != null ? Tasks.forResult(key) : Tasks.forException(new IllegalArgumentException("No digital key " + evreZaId));
    }

    @Override
    public Task<List<Integer>> getSupportedAuthenticationPolicies() {
        return Tasks.forResult(authenticationPolicies);
    }

    @Override
    public Task<Boolean> isEvreZaEnabled() {
        return Tasks.forResult(enabled);
    }

    @Override
    public Task<Void> provisionEvreZa(String evreZaId, Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_SHOW).putExtra(EXTRA_DIGITAL_KEY_DATA, KEYS.get(evreZaId)), requestCode);
        return Tasks.forResult(null);
    }

    @Override
    public void shareEvreZa(String password, String brandCode, Set<Integer> pairingTypes, String graphicsId, Activity activity, int requestCode) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        String keyId = "key-" + (KEYS.size() + 1);
        EvreZaData key = new EvreZaData("ACTIVE", keyId, new String[0], new EvreZaAccessProfile(0, 0, null), context.getPackageName(),
                now.toString(), now.plusYears(1).toString(), "vehicle-" + (KEYS.size() + 1), TextUtils.join(",", pairingTypes),
                brandCode, null, graphicsId, brandCode, null, null);
        putKey(key);
        activity.startActivityForResult(new Intent(ACTION_PAIR).putExtra(EXTRA_DIGITAL_KEY_DATA, key), requestCode);
    }
}
