/*
 * Rebuilds a EvreZaAccessProfile from a Parcel by reading field headers up to the end position
 * and keeping ids 1 to 3.
 */
package com.google.android.gms.dck;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccessProfileCreator implements Parcelable.Creator<EvreZaAccessProfile> {
    @Override
    public final EvreZaAccessProfile createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults: both codes are 0, which toString
        // shows as TYPE_STANDARD and STD_FULL, and the array is null.
        byte[] proprietaryAccessProfile = null;
        int standardAccessProfile = 0;
        int profileType = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                profileType = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                standardAccessProfile = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                proprietaryAccessProfile = SafeParcelReader.createByteArray(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new EvreZaAccessProfile(profileType, standardAccessProfile, proprietaryAccessProfile);
    }

    @Override
    public final EvreZaAccessProfile[] newArray(int size) {
        return new EvreZaAccessProfile[size];
    }
}
