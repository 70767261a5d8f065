/*
 * Gson model of a single car reply that reads only the VIN and vehicle_config.car_type from its
 * response object.
 */
package com.app.ral.room.tesla;

public class CarDataDetailsBean {
    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    public static class ResponseBean {
        public String vin;
        public VehicleConfig vehicle_config;
    }

    public static class VehicleConfig {
        public String car_type;
    }
}
