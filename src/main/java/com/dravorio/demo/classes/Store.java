/*
 * Holds one shop's details as text plus a float distance. It is filled either completely or,
 * through the short constructor, with only coordinates, leaving every other field null and the
 * distance at 0. It round-trips through a Parcel in a fixed field order. Getters cover only the
 * name, street, city, zip, coordinates, description and distance.
 */
package com.dravorio.demo.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shop location. store_name holds translation JSON ({"tr": {"text": ...}}); latitude and
 * longitude are decimal text. distance is in km from the user's position. Parcelable for saved
 * state and the map fragment's "list" argument.
 */
public class Store implements Parcelable {

    String storelocator_id;
    String store_name_backend;
    String store_name;
    String store_street;
    String store_city;
    String store_zip;
    String store_country;
    String order;
    String latitude;
    String longitude;
    String description;
    String icon;
    /**
     * There is no setter, so the distance is fixed at construction; the position-only constructor
     * leaves it at 0f.
     */
    float distance;

    public Store(String storelocator_id, String store_name_backend, String store_name,
                 String store_street, String store_city, String store_zip, String store_country,
                 String order, String latitude, String longitude, String description, String icon,
                 float distance) {
        this.storelocator_id = storelocator_id;
        this.store_name_backend = store_name_backend;
        this.store_name = store_name;
        this.store_street = store_street;
        this.store_city = store_city;
        this.store_zip = store_zip;
        this.store_country = store_country;
        this.order = order;
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.icon = icon;
        this.distance = distance;
    }

    // Only a position, for the shop's own marker.
    public Store(String latitude, String longitude) {
        // For such a store, getStoreName, the address getters and getDescription all return null,
        // so any code that shows it must cope with nulls.
        this(null, null, null, null, null, null, null, null, latitude, longitude, null, null, 0f);
    }

    // Reads in the order writeToParcel writes.
    protected Store(Parcel in) {
        // The parcel holds twelve strings followed by one float. writeString and readString both
        // handle null, so the nulls of a position-only store survive the round trip.
        storelocator_id = in.readString();
        store_name_backend = in.readString();
        store_name = in.readString();
        store_street = in.readString();
        store_city = in.readString();
        store_zip = in.readString();
        store_country = in.readString();
        order = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        description = in.readString();
        icon = in.readString();
        distance = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storelocator_id);
        dest.writeString(store_name_backend);
        dest.writeString(store_name);
        dest.writeString(store_street);
        dest.writeString(store_city);
        dest.writeString(store_zip);
        dest.writeString(store_country);
        dest.writeString(order);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(description);
        dest.writeString(icon);
        // The distance is written last as a float, which matches the final readFloat in the parcel
        // constructor.
        dest.writeFloat(distance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Store> CREATOR = new Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel in) {
            return new Store(in);
        }

        @Override
        public Store[] newArray(int size) {
            return new Store[size];
        }
    };

    public String getStoreName() {
        return store_name;
    }

    public String getStoreStreet() {
        return store_street;
    }

    public String getStoreCity() {
        return store_city;
    }

    public String getStoreZip() {
        return store_zip;
    }

    /**
     * The coordinates are returned as text, so callers must parse them first, for example
     * Double.parseDouble on "41.0082" gives 41.0082.
     */
    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    // Boxed, because StoreAdapter sorts with compareTo.
    public Float getDistance() {
        // The field is a primitive, so the boxed value returned here is never null and compareTo
        // on it cannot throw.
        return distance;
    }
}
