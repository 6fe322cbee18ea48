/*
 * Carries one catalogue product as Parcelable data: numeric ids, stock and integer flag fields
 * plus many text fields. Prices and pieces_in_set are held as strings, so any arithmetic on them
 * is left to callers. The Parcel constructor and writeToParcel walk the twenty fields in the same
 * order, using readInt/writeInt or readString/writeString according to each field's type. CREATOR,
 * also returned by getCreator, feeds incoming parcels to that constructor. The empty constructor
 * and the setters allow building an instance field by field instead.
 */
package com.dravorio.demo.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {

    /**
     * When the no-argument constructor is used and no setter runs, integer fields stay 0 and
     * string fields stay null.
     */
    private int product_id;
    private int product_category_id;
    private String identifier_name;
    private String translated_name;
    private String description;
    private String delivery_info;
    private String tags;
    private String product_code;
    private String product_barcode;
    /**
     * The thumbnail ids are strings, unlike the int product_id, and are parceled with writeString
     * to match.
     */
    private String thumb1_product_img_id;
    private String thumb2_product_img_id;
    /**
     * price_piece, price_set and pieces_in_set are stored as text exactly as given. Nothing here
     * parses or checks them, so any string, including a non-numeric one, passes through unchanged.
     */
    private String price_piece;
    private String price_set;
    private String pieces_in_set;
    private int stock;
    /**
     * is_visible, is_private and is_orderable are ints rather than booleans. The class gives no
     * meaning to their values and accepts any int.
     */
    private int is_visible;
    private int is_private;
    private String sales_type;
    private int is_orderable;
    private String ribbon_text;

    /**
     * Reading must match writeToParcel in type as well as order. Reading a string where an int was
     * written, or the reverse, misaligns the parcel and corrupts every later field.
     */
    public Product(Parcel in) {
        product_id = in.readInt();
        product_category_id = in.readInt();
        identifier_name = in.readString();
        translated_name = in.readString();
        description = in.readString();
        delivery_info = in.readString();
        tags = in.readString();
        product_code = in.readString();
        product_barcode = in.readString();
        thumb1_product_img_id = in.readString();
        thumb2_product_img_id = in.readString();
        price_piece = in.readString();
        price_set = in.readString();
        pieces_in_set = in.readString();
        stock = in.readInt();
        is_visible = in.readInt();
        is_private = in.readInt();
        sales_type = in.readString();
        is_orderable = in.readInt();
        ribbon_text = in.readString();
    }

    /**
     * Leaves all fields at their defaults so callers can fill them through the setters.
     */
    public Product() {

    }

    /**
     * The framework uses this to unmarshal. createFromParcel delegates to the Parcel constructor,
     * and newArray returns an array of the given size with null slots.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Assigns each of the twenty arguments unchanged. Because ints and strings are mixed in the
     * parameter list, the compiler catches an int swapped with a string. It does not catch two
     * swapped strings or two swapped ints.
     */
    public Product(int product_id, int product_category_id, String identifier_name, String translated_name, String description, String delivery_info, String tags, String product_code, String product_barcode, String thumb1_product_img_id, String thumb2_product_img_id, String price_piece, String price_set, String pieces_in_set, int stock, int is_visible, int is_private, String sales_type, int is_orderable, String ribbon_text) {
        this.product_id = product_id;
        this.product_category_id = product_category_id;
        this.identifier_name = identifier_name;
        this.translated_name = translated_name;
        this.description = description;
        this.delivery_info = delivery_info;
        this.tags = tags;
        this.product_code = product_code;
        this.product_barcode = product_barcode;
        this.thumb1_product_img_id = thumb1_product_img_id;
        this.thumb2_product_img_id = thumb2_product_img_id;
        this.price_piece = price_piece;
        this.price_set = price_set;
        this.pieces_in_set = pieces_in_set;
        this.stock = stock;
        this.is_visible = is_visible;
        this.is_private = is_private;
        this.sales_type = sales_type;
        this.is_orderable = is_orderable;
        this.ribbon_text = ribbon_text;
    }

    public int getProduct_id() {
        return product_id;
    }

    public void setProduct_id(int product_id) {
        this.product_id = product_id;
    }

    public int getProduct_category_id() {
        return product_category_id;
    }

    public void setProduct_category_id(int product_category_id) {
        this.product_category_id = product_category_id;
    }

    public String getIdentifier_name() {
        return identifier_name;
    }

    public void setIdentifier_name(String identifier_name) {
        this.identifier_name = identifier_name;
    }

    public String getTranslated_name() {
        return translated_name;
    }

    public void setTranslated_name(String translated_name) {
        this.translated_name = translated_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDelivery_info() {
        return delivery_info;
    }

    public void setDelivery_info(String delivery_info) {
        this.delivery_info = delivery_info;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getProduct_code() {
        return product_code;
    }

    public void setProduct_code(String product_code) {
        this.product_code = product_code;
    }

    public String getProduct_barcode() {
        return product_barcode;
    }

    public void setProduct_barcode(String product_barcode) {
        this.product_barcode = product_barcode;
    }

    public String getThumb1_product_img_id() {
        return thumb1_product_img_id;
    }

    public void setThumb1_product_img_id(String thumb1_product_img_id) {
        this.thumb1_product_img_id = thumb1_product_img_id;
    }

    public String getThumb2_product_img_id() {
        return thumb2_product_img_id;
    }

    public void setThumb2_product_img_id(String thumb2_product_img_id) {
        this.thumb2_product_img_id = thumb2_product_img_id;
    }

    public String getPrice_piece() {
        return price_piece;
    }

    public void setPrice_piece(String price_piece) {
        this.price_piece = price_piece;
    }

    public String getPrice_set() {
        return price_set;
    }

    public void setPrice_set(String price_set) {
        this.price_set = price_set;
    }

    public String getPieces_in_set() {
        return pieces_in_set;
    }

    public void setPieces_in_set(String pieces_in_set) {
        this.pieces_in_set = pieces_in_set;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getIs_visible() {
        return is_visible;
    }

    public void setIs_visible(int is_visible) {
        this.is_visible = is_visible;
    }

    public int getIs_private() {
        return is_private;
    }

    public void setIs_private(int is_private) {
        this.is_private = is_private;
    }

    public String getSales_type() {
        return sales_type;
    }

    public void setSales_type(String sales_type) {
        this.sales_type = sales_type;
    }

    public int getIs_orderable() {
        return is_orderable;
    }

    public void setIs_orderable(int is_orderable) {
        this.is_orderable = is_orderable;
    }

    public String getRibbon_text() {
        return ribbon_text;
    }

    public void setRibbon_text(String ribbon_text) {
        this.ribbon_text = ribbon_text;
    }

    /**
     * Returns the same static CREATOR instance, so code outside the framework can fetch it through
     * a getter.
     */
    public static Creator<Product> getCreator() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write sequence is two ints, twelve strings, three ints, a string, an int and a
        // string. The Parcel constructor reads in this same sequence, so any change must be made
        // in both places.
        dest.writeInt(product_id);
        dest.writeInt(product_category_id);
        dest.writeString(identifier_name);
        dest.writeString(translated_name);
        dest.writeString(description);
        dest.writeString(delivery_info);
        dest.writeString(tags);
        dest.writeString(product_code);
        dest.writeString(product_barcode);
        dest.writeString(thumb1_product_img_id);
        dest.writeString(thumb2_product_img_id);
        dest.writeString(price_piece);
        dest.writeString(price_set);
        dest.writeString(pieces_in_set);
        dest.writeInt(stock);
        dest.writeInt(is_visible);
        dest.writeInt(is_private);
        dest.writeString(sales_type);
        dest.writeInt(is_orderable);
        dest.writeString(ribbon_text);
    }
}
