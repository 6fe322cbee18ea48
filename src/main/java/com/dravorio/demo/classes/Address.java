/*
 * Holds one address book entry in plain fields, set once by the full constructor and read back
 * through getters, with no setters. It is written to and read from a Parcel so it can be carried
 * inside an Intent. The parcel holds no field names, so values are matched purely by position and
 * type. There is no getter for city_id.
 */
package com.dravorio.demo.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer address from the address book. Parcelable so it can travel as the "addressInfo"
 * extra; an id of -1 marks a blank address for the "add" mode.
 */
public class Address implements Parcelable {

    int addressId;
    String firstname;
    String lastname;
    String company;
    String address_1;
    String address_2;
    String postcode;
    String town;
    String city;
    int city_id;
    String country;
    int country_id;
    int is_default;

    public Address(int addressId, String firstname, String lastname, String company, String address_1,
                   String address_2, String postcode, String town, String city, int city_id,
                   String country, int country_id, int is_default) {
        this.addressId = addressId;
        this.firstname = firstname;
        this.lastname = lastname;
        this.company = company;
        this.address_1 = address_1;
        this.address_2 = address_2;
        this.postcode = postcode;
        this.town = town;
        this.city = city;
        this.city_id = city_id;
        this.country = country;
        this.country_id = country_id;
        this.is_default = is_default;
    }

    // Reads in the order writeToParcel writes.
    protected Address(Parcel in) {
        // Each read takes the next value from the parcel, so adding a field here without a
        // matching write at the same position shifts every later field; for example, reading a
        // String where an int was written would misread city_id and everything after it.
        addressId = in.readInt();
        firstname = in.readString();
        lastname = in.readString();
        company = in.readString();
        address_1 = in.readString();
        address_2 = in.readString();
        postcode = in.readString();
        town = in.readString();
        city = in.readString();
        city_id = in.readInt();
        country = in.readString();
        country_id = in.readInt();
        is_default = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order defines the parcel format: addressId, then eight strings from firstname
        // to city, then city_id, country, country_id and is_default.
        dest.writeInt(addressId);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(company);
        dest.writeString(address_1);
        dest.writeString(address_2);
        dest.writeString(postcode);
        dest.writeString(town);
        dest.writeString(city);
        dest.writeInt(city_id);
        dest.writeString(country);
        dest.writeInt(country_id);
        dest.writeInt(is_default);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits because every field is an
        // int or a String.
        return 0;
    }

    /**
     * Android finds this public static CREATOR by name when unparcelling, for example through
     * getParcelableExtra; newArray supplies typed arrays of addresses.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    public int getAddressId() {
        return addressId;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getCompany() {
        return company;
    }

    public String getAddress_1() {
        return address_1;
    }

    public String getAddress_2() {
        return address_2;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getTown() {
        return town;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public int getCountry_id() {
        return country_id;
    }

    public int getIs_default() {
        return is_default;
    }
}
