/*
 * Gson target for vehicle type sync: a result code plus a container of movements, each with
 * literal key, id, version, type and movement type string.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetVehicleTypeSyncRegistriesResponse {

    public static class VehicleTypeMovement {
        @SerializedName("lk")
        public String literalKey;
        @SerializedName("id")
        public String vehicleTypeId;
        @SerializedName("v")
        public int version;
        @SerializedName("t")
        public int type;
        @SerializedName("mt")
        public String movementType;
    }

    /**
     * The movement list sits one level down, under "regs" and then "r", so the key "r" means the
     * int result at the top and the list inside this container.
     */
    public static class VehicleTypeMovementContainer {
        @SerializedName("r")
        public List<VehicleTypeMovement> movements;
    }

    @SerializedName("r")
    public int result;
    @SerializedName("regs")
    public VehicleTypeMovementContainer vehicleTypesSync;
}
