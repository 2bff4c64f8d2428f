/*
 * Holds an access profile as a type code, a standard profile code and an optional byte array, and
 * moves them across a Parcel under ids 1 to 3, which AccessProfileCreator reads back. toString
 * maps the two codes to names for the nested block in EvreZaData's description.
 */
package com.google.android.gms.dck;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;

public class EvreZaAccessProfile extends AbstractSafeParcelable {
    public static final Parcelable.Creator<EvreZaAccessProfile> CREATOR = new AccessProfileCreator();
    private final int profileType;
    private final byte[] proprietaryAccessProfile;
    private final int standardAccessProfile;

    public EvreZaAccessProfile(int profileType, int standardAccessProfile, byte[] proprietaryAccessProfile) {
        this.profileType = profileType;
        this.standardAccessProfile = standardAccessProfile;
        this.proprietaryAccessProfile = proprietaryAccessProfile;
    }

    public int getProfileType() {
        return this.profileType;
    }

    public byte[] getProprietaryAccessProfile() {
        return this.proprietaryAccessProfile;
    }

    public int getStandardAccessProfile() {
        return this.standardAccessProfile;
    }

    @Override
    public final String toString() {
        String[] lines = new String[3];
        int type = this.profileType;
        // Unknown is the default for both switches: the profile type takes it now, and
        // standardName keeps it unless the second switch assigns a name.
        String standardName = "Unknown";
        String typeName = standardName;
        // Only codes 0 and 1 get names; any other value, such as 2 or -1, prints as Unknown.
        switch (type) {
            case 0:
                typeName = "TYPE_STANDARD";
                break;
            case 1:
                typeName = "TYPE_PROPRIETARY";
                break;
        }
        lines[0] = "ProfileType: " + typeName;
        int standard = this.standardAccessProfile;
        switch (standard) {
            case 0:
                standardName = "STD_FULL";
                break;
            case 1:
                standardName = "STD_ACCESSONLY";
                break;
        }
        lines[1] = "StandardAccessProfile: " + standardName;
        // Bytes print as signed decimals, so the bytes 1 and (byte) 0xFF give [1, -1], and a null
        // array gives null.
        lines[2] = "ProprietaryAccessProfile: " + Arrays.toString(this.proprietaryAccessProfile);
        return TextUtils.join("\n", lines);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // The two codes go out as ints under ids 1 and 2 and the array goes out under id 3, the
        // same ids that AccessProfileCreator checks.
        SafeParcelWriter.writeInt(parcel, 1, getProfileType());
        SafeParcelWriter.writeInt(parcel, 2, getStandardAccessProfile());
        SafeParcelWriter.writeByteArray(parcel, 3, getProprietaryAccessProfile(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
