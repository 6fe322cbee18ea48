/*
 * Carries one tile's title, image URL, type, detail text and category id, set once by the
 * constructor and read through getters. sortOrder is stored and parcelled but has no getter. All
 * six fields go through the Parcel in one fixed order.
 */
package com.dravorio.demo.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tile of the shopping home list. Parcelable for saved state.
 */
public class HomeItem implements Parcelable {

    String title;
    int sortOrder;
    String imageUrl;
    String type;
    String itemDetail;
    int category_id;

    public HomeItem(String title, int sortOrder, String imageUrl, String type, String itemDetail,
                    int category_id) {
        this.title = title;
        this.sortOrder = sortOrder;
        this.imageUrl = imageUrl;
        this.type = type;
        this.itemDetail = itemDetail;
        this.category_id = category_id;
    }

    // Reads in the order writeToParcel writes.
    protected HomeItem(Parcel in) {
        // Reads back title, sortOrder, imageUrl, type, itemDetail and category_id in exactly that
        // order; a mismatch with writeToParcel would put strings and ints in the wrong fields.
        title = in.readString();
        sortOrder = in.readInt();
        imageUrl = in.readString();
        type = in.readString();
        itemDetail = in.readString();
        category_id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(sortOrder);
        dest.writeString(imageUrl);
        dest.writeString(type);
        dest.writeString(itemDetail);
        dest.writeInt(category_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this public static CREATOR, which Android uses to rebuild
     * tiles and arrays of tiles from a parcel.
     */
    public static final Creator<HomeItem> CREATOR = new Creator<HomeItem>() {
        @Override
        public HomeItem createFromParcel(Parcel in) {
            return new HomeItem(in);
        }

        @Override
        public HomeItem[] newArray(int size) {
            return new HomeItem[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }

    public String getItemDetail() {
        return itemDetail;
    }

    public int getCategory_id() {
        return category_id;
    }
}
