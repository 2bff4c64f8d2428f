/*
 * Holds the details of one digital key in final fields and moves them across a Parcel. The
 * constructor takes the two validity times as text and parses them into LocalDateTime values. The
 * getters turn those values back into ISO text, and writeToParcel sends that text under ids 6 and
 * 7. Every field goes out under its own id from 1 to 15, and EvreZaDataCreator reads it back
 * by the matching case. toString builds a sixteen-line description, with one label per field and
 * the nested access profile indented beneath its heading.
 */
package com.google.android.gms.dck;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.internal.ReflectedParcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.time.LocalDateTime;
import java.util.Arrays;

public class EvreZaData extends AbstractSafeParcelable implements ReflectedParcelable {
    /**
     * Parcels of this type are rebuilt by EvreZaDataCreator, so a new field needs an id both
     * there and in writeToParcel.
     */
    public static final Parcelable.Creator<EvreZaData> CREATOR = new EvreZaDataCreator();

    private final String evreZaId;
    private final String friendlyName;
    private final String keyCardArt;
    private final LocalDateTime notAfterTime;
    private final LocalDateTime notBeforeTime;
    private final String[] sharedEvreZaIds;
    private final String status;
    private final String suspendReason;
    private final String userAuthenticationPolicy;
    private final String vehicleBrand;
    private final String vehicleId;
    private final String vehicleModel;
    private final String vehicleOemId;
    private final String vehicleOemValue;

    private final EvreZaAccessProfile accessProfile;

    /**
     * Both time strings must be ISO local date-time text: LocalDateTime.parse throws
     * DateTimeParseException on other text and NullPointerException on null. A parcel that lacks
     * either time therefore fails to rebuild.
     */
    public EvreZaData(String status, String evreZaId, String[] sharedEvreZaIds, EvreZaAccessProfile accessProfile, String friendlyName, String notBeforeTime, String notAfterTime, String vehicleId, String userAuthenticationPolicy, String vehicleBrand, String vehicleModel, String keyCardArt, String vehicleOemId, String vehicleOemValue, String suspendReason) {
        this.status = status;
        this.evreZaId = evreZaId;
        this.sharedEvreZaIds = sharedEvreZaIds;
        this.accessProfile = accessProfile;
        this.friendlyName = friendlyName;
        this.notAfterTime = LocalDateTime.parse(notAfterTime);
        this.notBeforeTime = LocalDateTime.parse(notBeforeTime);
        this.vehicleId = vehicleId;
        this.userAuthenticationPolicy = userAuthenticationPolicy;
        this.vehicleOemId = vehicleOemId;
        this.vehicleOemValue = vehicleOemValue;
        this.vehicleBrand = vehicleBrand;
        this.vehicleModel = vehicleModel;
        this.keyCardArt = keyCardArt;
        this.suspendReason = suspendReason;
    }

    public EvreZaAccessProfile getAccessProfile() {
        return this.accessProfile;
    }

    public String getEvreZaId() {
        return this.evreZaId;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public String getKeyCardArt() {
        return this.keyCardArt;
    }

    /**
     * Returns LocalDateTime.toString output, which drops a zero seconds part: text ending in
     * T10:30:00 comes back as T10:30 but still parses to the same value.
     */
    public String getNotAfterTime() {
        return this.notAfterTime.toString();
    }

    public String getNotBeforeTime() {
        return this.notBeforeTime.toString();
    }

    public String[] getSharedEvreZaIds() {
        // Returns the stored array itself, not a copy, so a caller that writes into it changes
        // this object and what writeToParcel sends.
        return this.sharedEvreZaIds;
    }

    public String getStatus() {
        return this.status;
    }

    public String getSuspendReason() {
        return this.suspendReason;
    }

    public String getUserAuthenticationPolicy() {
        return this.userAuthenticationPolicy;
    }

    public String getVehicleBrand() {
        return this.vehicleBrand;
    }

    public String getVehicleId() {
        return this.vehicleId;
    }

    public String getVehicleModel() {
        return this.vehicleModel;
    }

    public String getVehicleOemId() {
        return this.vehicleOemId;
    }

    public String getVehicleOemValue() {
        return this.vehicleOemValue;
    }

    @Override
    public final String toString() {
        // Fourteen single-line fields, plus the profile heading and the profile text.
        String[] lines = new String[16];
        lines[0] = "Status: " + this.status;
        lines[1] = "EvreZaId: " + this.evreZaId;
        // Arrays.toString gives null for a null array and [a, b] for two ids.
        lines[2] = "SharedEvreZaIds: " + Arrays.toString(this.sharedEvreZaIds);
        lines[3] = "EvreZaAccessProfile:";
        // Indent every line of the nested profile description
        lines[4] = this.accessProfile.toString().replaceAll("(?m)^", "  ");
        lines[5] = "FriendlyName: " + this.friendlyName;
        lines[6] = "NotBeforeTime: " + this.notBeforeTime;
        lines[7] = "NotAfterTime: " + this.notAfterTime;
        lines[8] = "VehicleId: " + this.vehicleId;
        lines[9] = "UserAuthenticationPolicy: " + this.userAuthenticationPolicy;
        lines[10] = "VehicleOemId: " + this.vehicleOemId;
        lines[11] = "VehicleOemValue: " + this.vehicleOemValue;
        lines[12] = "VehicleBrand: " + this.vehicleBrand;
        lines[13] = "VehicleModel: " + this.vehicleModel;
        lines[14] = "KeyCardArtUtl: " + this.keyCardArt;
        lines[15] = "SuspendReason; " + this.suspendReason;
        // TextUtils.join puts newlines only between entries, so the result has no trailing
        // newline.
        return TextUtils.join("\n", lines);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value kept here is handed to the closing SafeParcelWriter.finishObjectHeader call, so every field write has to sit
        // between the two calls.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, getStatus(), false);
        SafeParcelWriter.writeString(parcel, 2, getEvreZaId(), false);
        SafeParcelWriter.writeStringArray(parcel, 3, getSharedEvreZaIds(), false);
        SafeParcelWriter.writeParcelable(parcel, 4, getAccessProfile(), flags, false);
        SafeParcelWriter.writeString(parcel, 5, getFriendlyName(), false);
        // The times go out as the getters' ISO text, which the creator passes back to the
        // constructor to parse.
        SafeParcelWriter.writeString(parcel, 6, getNotBeforeTime(), false);
        SafeParcelWriter.writeString(parcel, 7, getNotAfterTime(), false);
        SafeParcelWriter.writeString(parcel, 8, getVehicleId(), false);
        SafeParcelWriter.writeString(parcel, 9, getUserAuthenticationPolicy(), false);
        SafeParcelWriter.writeString(parcel, 10, getVehicleBrand(), false);
        SafeParcelWriter.writeString(parcel, 11, getVehicleModel(), false);
        SafeParcelWriter.writeString(parcel, 12, getKeyCardArt(), false);
        SafeParcelWriter.writeString(parcel, 13, getVehicleOemId(), false);
        SafeParcelWriter.writeString(parcel, 14, getVehicleOemValue(), false);
        SafeParcelWriter.writeString(parcel, 15, getSuspendReason(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
