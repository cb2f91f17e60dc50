/*
 * Address lookup response. It has a status and a Result that carries the formatted address,
 * business area, integer cityCode and an AddressComponent split into province, city, district,
 * street and street number. H5Application keeps one AddressComponent statically as the current
 * address.
 */
package com.eltefen.h5.app.models;

public class WeatherModel {

    public String status;

    public Result result;

    @Override
    public String toString() {
        return "WeatherModel{" +
                "status='" + status + '\'' +
                ", result=" + result +
                '}';
    }

    /**
     * Result and AddressComponent are non-static inner classes, so code outside this class must
     * create them through an enclosing instance, for example model.new Result().
     */
    public class Result {
        public String formatted_address;
        public String business;
        public int cityCode;
        public AddressComponent addressComponent;

        @Override
        public String toString() {
            return "Result{" +
                    "formatted_address='" + formatted_address + '\'' +
                    ", business='" + business + '\'' +
                    ", cityCode='" + cityCode + '\'' +
                    ", addressComponent=" + addressComponent +
                    '}';
        }
    }

    /**
     * H5Application.addressComponent stores an instance of this class; direction and distance are
     * strings, not numbers.
     */
    public class AddressComponent {
        public String city;
        public String direction;
        public String distance;
        public String district;
        public String province;
        public String street;
        public String street_number;

        @Override
        public String toString() {
            return "AddressComponent{" +
                    "city='" + city + '\'' +
                    ", direction='" + direction + '\'' +
                    ", distance='" + distance + '\'' +
                    ", district='" + district + '\'' +
                    ", province='" + province + '\'' +
                    ", street='" + street + '\'' +
                    ", street_number='" + street_number + '\'' +
                    '}';
        }
    }
}
