/*
 * Rebuilds a EvreZaData from a Parcel. It reads headers up to the end position and stores the
 * value of each known id in a local. It then calls the constructor once with all fifteen values.
 */
package com.google.android.gms.dck;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class EvreZaDataCreator implements Parcelable.Creator<EvreZaData> {
    @Override
    public final EvreZaData createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Every field starts null. A parcel without id 6 or 7 therefore makes the constructor's
        // LocalDateTime.parse throw, and one without id 4 leaves a null profile that
        // EvreZaData.toString cannot describe.
        EvreZaAccessProfile accessProfile = null;
        String suspendReason = null;
        String[] sharedEvreZaIds = null;
        String vehicleOemValue = null;
        String vehicleOemId = null;
        String keyCardArt = null;
        String vehicleModel = null;
        String vehicleBrand = null;
        String userAuthenticationPolicy = null;
        String vehicleId = null;
        String notAfterTime = null;
        String notBeforeTime = null;
        String friendlyName = null;
        String status = null;
        String evreZaId = null;
        // Field ids match the order used by EvreZaData.writeToParcel
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // A repeated id overwrites the value read earlier, so the last occurrence wins.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    status = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    evreZaId = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    sharedEvreZaIds = SafeParcelReader.createStringArray(parcel, header);
                    break;
                case 4:
                    // The nested profile is rebuilt through EvreZaAccessProfile.CREATOR, which
                    // is an AccessProfileCreator.
                    accessProfile = SafeParcelReader.createParcelable(parcel, header, EvreZaAccessProfile.CREATOR);
                    break;
                case 5:
                    friendlyName = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    // The times arrive as text and are parsed only in the constructor, so
                    // malformed text fails there rather than while the parcel is being read.
                    notBeforeTime = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    notAfterTime = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    vehicleId = SafeParcelReader.createString(parcel, header);
                    break;
                case 9:
                    userAuthenticationPolicy = SafeParcelReader.createString(parcel, header);
                    break;
                case 10:
                    vehicleBrand = SafeParcelReader.createString(parcel, header);
                    break;
                case 11:
                    vehicleModel = SafeParcelReader.createString(parcel, header);
                    break;
                case 12:
                    keyCardArt = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    vehicleOemId = SafeParcelReader.createString(parcel, header);
                    break;
                case 14:
                    vehicleOemValue = SafeParcelReader.createString(parcel, header);
                    break;
                case 15:
                    suspendReason = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Ids outside 1 to 15 go to SafeParcelReader.skipUnknownField instead of being stored.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The arguments run in id order from 1 to 15, which is also the constructor's parameter
        // order. Most of them are Strings, so a swap would still compile and quietly move values
        // between fields.
        return new EvreZaData(status, evreZaId, sharedEvreZaIds, accessProfile, friendlyName, notBeforeTime, notAfterTime, vehicleId, userAuthenticationPolicy, vehicleBrand, vehicleModel, keyCardArt, vehicleOemId, vehicleOemValue, suspendReason);
    }

    @Override
    public final EvreZaData[] newArray(int size) {
        return new EvreZaData[size];
    }
}
