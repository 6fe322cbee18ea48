package com.dravorio.demo.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product category. Its children are kept as JSON array text ("[]" when there are none) and
 * parsed again where they are shown. Parcelable for saved state and the "nextCategoryInfo" extra.
 */
public class Category implements Parcelable {

    int category_id;
    String name;
    String description;
    int totalProducts;
    boolean isVisible;
    String subCategories;

    public Category(int category_id, String name, String description, int totalProducts,
                    boolean isVisible, String subCategories) {
        this.category_id = category_id;
        this.name = name;
        this.description = description;
        this.totalProducts = totalProducts;
        this.isVisible = isVisible;
        this.subCategories = subCategories;
    }

    public Category(int category_id, String name) {
        this(category_id, name, "", 0, true, "[]");
    }

    // Reads in the order writeToParcel writes.
    protected Category(Parcel in) {
        category_id = in.readInt();
        name = in.readString();
        description = in.readString();
        totalProducts = in.readInt();
        isVisible = in.readInt() != 0;
        subCategories = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category_id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(totalProducts);
        dest.writeInt(isVisible ? 1 : 0);
        dest.writeString(subCategories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public int getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    public String getSubCategories() {
        return subCategories;
    }

    // ExpandableListAdapter uses this as the row label and as the map key.
    @Override
    public String toString() {
        return name;
    }
}
