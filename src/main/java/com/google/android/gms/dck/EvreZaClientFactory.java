/*
 * Hands out a EvreZaClient for a Context, building a new EvreZaClientImpl on every call, and declares an
 * IllegalStateException subtype.
 */
package com.google.android.gms.dck;

import android.content.Context;

import com.google.android.gms.internal.dck.EvreZaClientImpl;

public abstract class EvreZaClientFactory {

    public static class ErrorReasonException extends IllegalStateException {
        public ErrorReasonException(String reason) {
            // The reason argument is discarded, so the message is always this fixed text.
            super("Failed to get error reason.");
        }
    }

    public static EvreZaClient getEvreZaClient(Context context) {
        return new EvreZaClientImpl(context);
    }
}
