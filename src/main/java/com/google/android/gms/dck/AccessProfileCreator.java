/*
 * Rebuilds a EvreZaAccessProfile from a Parcel by reading field headers up to the end position
 * and keeping ids 1 to 3.
 */
package com.google.android.gms.dck;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.y.b_2;

public final class AccessProfileCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.t(parcel);
        // Fields absent from the parcel keep these defaults: both codes are 0, which toString
        // shows as TYPE_STANDARD and STD_FULL, and the array is null.
        byte[] proprietaryAccessProfile = null;
        int standardAccessProfile = 0;
        int profileType = 0;
        while (parcel.dataPosition() < end) {
            int header = b_2.n(parcel);
            int fieldId = b_2.k(header);
            if (fieldId == 1) {
                profileType = b_2.p(parcel, header);
            } else if (fieldId == 2) {
                standardAccessProfile = b_2.p(parcel, header);
            } else if (fieldId != 3) {
                b_2.s(parcel, header);
            } else {
                proprietaryAccessProfile = b_2.b(parcel, header);
            }
        }
        b_2.j(parcel, end);
        return new EvreZaAccessProfile(profileType, standardAccessProfile, proprietaryAccessProfile);
    }

    @Override
    public final Object[] newArray(int size) {
        return new EvreZaAccessProfile[size];
    }
}
