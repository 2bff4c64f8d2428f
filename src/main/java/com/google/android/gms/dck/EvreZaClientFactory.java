/*
 * Hands out a EvreZaClient for a Context, building a new h_2 on every call, and declares an
 * IllegalStateException subtype.
 */
package com.google.android.gms.dck;

import android.content.Context;

import h.k.a.c.d.d.h_2;

public abstract class EvreZaClientFactory {

    public static class ErrorReasonException extends IllegalStateException {
        public ErrorReasonException(String reason) {
            // The reason argument is discarded, so the message is always this fixed text.
            super("Failed to get error reason.");
        }
    }

    public static EvreZaClient getEvreZaClient(Context context) {
        return new h_2(context);
    }
}
