/*
 * Holds one ERP item record as eleven string fields and lets it be written to and read from an
 * Android Parcel. The Parcel constructor and writeToParcel handle the fields in one fixed order,
 * from model to beden. CREATOR connects the two: when the framework unmarshals, it calls that
 * constructor. Any field that is added or moved must change both sequences together. The field
 * constructor and setters fill the same fields directly, and toString prints them all.
 */
package com.dravorio.demo.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class ErpProduct implements Parcelable {
    /**
     * Fields have package access, so other classes in this package can read or change them without
     * the setters. All are plain strings with no parsing or validation, including etiketFiyati and
     * satisFiyati.
     */
    String model;
    String name;
    String anakategori;
    String kategori;
    String marka;
    String renk;
    String kumasKarisismi;
    String etiketFiyati;
    String satisFiyati;
    String ean;
    String beden;

    /**
     * Reads the eleven strings in the exact order that writeToParcel writes them. A mismatch would
     * shift every later value into the wrong field instead of failing. readString can yield null,
     * which is kept as is.
     */
    public ErpProduct(Parcel in) {
        model = in.readString();
        name = in.readString();
        anakategori = in.readString();
        kategori = in.readString();
        marka = in.readString();
        renk = in.readString();
        kumasKarisismi = in.readString();
        etiketFiyati = in.readString();
        satisFiyati = in.readString();
        ean = in.readString();
        beden = in.readString();
    }

    /**
     * Assigns the arguments without checks, so null or empty strings are stored unchanged. All
     * eleven parameters are strings, so swapping two of them in a call compiles without error.
     */
    public ErpProduct(String model, String name, String anakategori, String kategori, String marka, String renk, String kumasKarisismi, String etiketFiyati, String satisFiyati, String ean, String beden) {
        this.model = model;
        this.name = name;
        this.anakategori = anakategori;
        this.kategori = kategori;
        this.marka = marka;
        this.renk = renk;
        this.kumasKarisismi = kumasKarisismi;
        this.etiketFiyati = etiketFiyati;
        this.satisFiyati = satisFiyati;
        this.ean = ean;
        this.beden = beden;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAnakategori() {
        return anakategori;
    }

    public void setAnakategori(String anakategori) {
        this.anakategori = anakategori;
    }

    public String getKategori() {
        return kategori;
    }

    public void setKategori(String kategori) {
        this.kategori = kategori;
    }

    public String getMarka() {
        return marka;
    }

    public void setMarka(String marka) {
        this.marka = marka;
    }

    public String getRenk() {
        return renk;
    }

    public void setRenk(String renk) {
        this.renk = renk;
    }

    public String getKumasKarisismi() {
        return kumasKarisismi;
    }

    public void setKumasKarisismi(String kumasKarisismi) {
        this.kumasKarisismi = kumasKarisismi;
    }

    public String getEtiketFiyati() {
        return etiketFiyati;
    }

    public void setEtiketFiyati(String etiketFiyati) {
        this.etiketFiyati = etiketFiyati;
    }

    public String getSatisFiyati() {
        return satisFiyati;
    }

    public void setSatisFiyati(String satisFiyati) {
        this.satisFiyati = satisFiyati;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getBeden() {
        return beden;
    }

    public void setBeden(String beden) {
        this.beden = beden;
    }

    /**
     * The Parcelable framework uses this to rebuild instances. createFromParcel delegates to the
     * Parcel constructor, and newArray makes a typed array of nulls of the requested size.
     */
    public static final Creator<ErpProduct> CREATOR = new Creator<ErpProduct>() {
        @Override
        public ErpProduct createFromParcel(Parcel in) {
            return new ErpProduct(in);
        }

        @Override
        public ErpProduct[] newArray(int size) {
            return new ErpProduct[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the layout that the Parcel constructor reads back. writeString
        // accepts null, so unset fields come back as null.
        dest.writeString(model);
        dest.writeString(name);
        dest.writeString(anakategori);
        dest.writeString(kategori);
        dest.writeString(marka);
        dest.writeString(renk);
        dest.writeString(kumasKarisismi);
        dest.writeString(etiketFiyati);
        dest.writeString(satisFiyati);
        dest.writeString(ean);
        dest.writeString(beden);
    }

    @Override
    public String toString() {
        // String concatenation turns a null field into the text null inside the quotes, as in
        // model='null'. That output can't be told apart from a field that holds that literal text.
        return "ErpProduct{" +
                "model='" + model + '\'' +
                ", name='" + name + '\'' +
                ", anakategori='" + anakategori + '\'' +
                ", kategori='" + kategori + '\'' +
                ", marka='" + marka + '\'' +
                ", renk='" + renk + '\'' +
                ", kumasKarisismi='" + kumasKarisismi + '\'' +
                ", etiketFiyati='" + etiketFiyati + '\'' +
                ", satisFiyati='" + satisFiyati + '\'' +
                ", ean='" + ean + '\'' +
                ", beden='" + beden + '\'' +
                '}';
    }
}
