/*
 * Gson model of a car list reply: a response list of cars, each with an id and a VIN read through
 * getters.
 */
package com.app.ral.room.tesla;

import java.util.ArrayList;
import java.util.List;

public class CarDataBean {
    private List<Car> response = new ArrayList<>();

    public List<Car> getResponse() {
        return response;
    }

    public static class Car {
        private String id;
        private String vin;

        public String getId() {
            return id;
        }

        public String getVin() {
            return vin;
        }
    }
}
