/*
 * Holds one shopping-cart line, pairing a product's catalogue fields with a quantity and a
 * subTotal, and passes it between Android components as a Parcelable. The subTotal is quantity
 * times price_set. The field constructor and the setters for quantity and set price recompute it,
 * while the Parcel constructor restores the stored value as written. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order with the same types, because a
 * Parcel carries no field names. CREATOR is how the platform reaches the Parcel constructor.
 */
package com.dravorio.demo.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class ShoppingCartProduct implements Parcelable{

    //JSON product parameters
    int product_id;
    /**
     * Fields are package-private, so code in the same package can write them directly. Such a
     * write bypasses the setters and leaves subTotal unchanged.
     */
    int product_category_id;

    String product_code;
    String product_barcode;
    String identifier_name;
    String translated_name;
    String ribbon_text;
    String sales_type;

    /**
     * Kept as an int; this class gives the value no meaning and passes any value through
     * unchanged.
     */
    int is_orderable;

    double price_piece;
    double price_set;
    double pieces_in_set;

    int is_private;
    int is_visible;
    int stock;

    String thumb1_path;
    String thumb2_path;

    /**
     * Stored as a double, so a fractional quantity such as 1.5 passes through and yields a
     * fractional subTotal.
     */
    double quantity;

    /**
     * Has no setter. It changes only through updateSubTotal or when it is read back from a Parcel,
     * and it is kept as a field so it can be parcelled.
     */
    double subTotal;

    /**
     * Rebuilds a product from a Parcel written by writeToParcel. Each read takes the next value,
     * so the order of two ints, six strings, one int, three doubles, three ints, two strings and
     * two doubles must match exactly; a mismatch shifts every later field. subTotal is read, not
     * recomputed.
     */
    public ShoppingCartProduct(Parcel in){
            this.product_id = in.readInt();
            this.product_category_id = in.readInt();

            this.product_code = in.readString();
            this.product_barcode = in.readString();
            this.identifier_name = in.readString();
            this.translated_name = in.readString();

            this.ribbon_text = in.readString();
            this.sales_type = in.readString();

            this.is_orderable = in.readInt();

            this.price_piece = in.readDouble();
            this.price_set = in.readDouble();
            this.pieces_in_set = in.readDouble();

            this.is_private = in.readInt();
            this.is_visible = in.readInt();
            this.stock = in.readInt();

            this.thumb1_path = in.readString();
            this.thumb2_path = in.readString();

            this.quantity = in.readDouble();

            this.subTotal = in.readDouble();
    }

    /**
     * quantity is a boxed Double that is unboxed on assignment, so passing null throws
     * NullPointerException. updateSubTotal runs last because it needs quantity and price_set both
     * set: quantity 3 with price_set 12.5 gives a subTotal of 37.5.
     */
    public ShoppingCartProduct(int product_id, int product_category_id, String product_code, String product_barcode, String identifier_name, String translated_name,
                               String ribbon_text, String sales_type, int is_orderable, double price_piece, double price_set, double pieces_in_set, int is_private,
                               int is_visible, int stock, String thumb1_path, String thumb2_path, Double quantity) {

        this.product_id = product_id;
        this.product_category_id = product_category_id;

        this.product_code = product_code;
        this.product_barcode = product_barcode;
        this.identifier_name = identifier_name;
        this.translated_name = translated_name;

        this.ribbon_text = ribbon_text;
        this.sales_type = sales_type;

        this.is_orderable = is_orderable;

        this.price_piece = price_piece;
        this.price_set = price_set;
        this.pieces_in_set = pieces_in_set;

        this.is_private = is_private;
        this.is_visible = is_visible;
        this.stock = stock;

        this.thumb1_path = thumb1_path;
        this.thumb2_path = thumb2_path;

        this.quantity = quantity;

        updateSubTotal();
    }

    public int getProduct_category_id() {
        return product_category_id;
    }

    public void setProduct_category_id(int product_category_id) {
        this.product_category_id = product_category_id;
    }

    public int getProduct_id() {
        return product_id;
    }

    public void setProduct_id(int product_id) {
        this.product_id = product_id;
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

    public String getRibbon_text() {
        return ribbon_text;
    }

    public void setRibbon_text(String ribbon_text) {
        this.ribbon_text = ribbon_text;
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

    public double getPrice_piece() {
        return price_piece;
    }

    public void setPrice_piece(double price_piece) {
        this.price_piece = price_piece;
    }

    public double getPrice_set() {
        return price_set;
    }

    public void setPrice_set(double price_set) {
        this.price_set = price_set;
        // Keeps subTotal in step with the new set price: with quantity 2, changing price_set from
        // 10 to 15 moves subTotal from 20 to 30.
        updateSubTotal();
    }

    public double getPieces_in_set() {
        return pieces_in_set;
    }

    public void setPieces_in_set(double pieces_in_set) {
        this.pieces_in_set = pieces_in_set;
    }

    public int getIs_private() {
        return is_private;
    }

    public void setIs_private(int is_private) {
        this.is_private = is_private;
    }

    public int getIs_visible() {
        return is_visible;
    }

    public void setIs_visible(int is_visible) {
        this.is_visible = is_visible;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public String getThumb1_path() {
        return thumb1_path;
    }

    public void setThumb1_path(String thumb1_path) {
        this.thumb1_path = thumb1_path;
    }

    public String getThumb2_path() {
        return thumb2_path;
    }

    public void setThumb2_path(String thumb2_path) {
        this.thumb2_path = thumb2_path;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
        // Recomputes subTotal; a quantity of 0 gives a subTotal of 0 whatever the price.
        updateSubTotal();
    }

    public double getSubTotal() {
        return subTotal;
    }

    /**
     * The one place subTotal is computed. price_piece and pieces_in_set play no part, so their
     * setters leave it alone.
     */
    private void updateSubTotal() {
        this.subTotal = this.quantity * this.price_set;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the layout that the Parcel constructor reads back, so add or
        // reorder a field in both places together. flags is not consulted.
        dest.writeInt(this.product_id);
        dest.writeInt(this.product_category_id);

        dest.writeString(this.product_code);
        dest.writeString(this.product_barcode);
        dest.writeString(this.identifier_name);
        dest.writeString(this.translated_name);

        dest.writeString(this.ribbon_text);
        dest.writeString(this.sales_type);

        dest.writeInt(this.is_orderable);

        dest.writeDouble(this.price_piece);
        dest.writeDouble(this.price_set);
        dest.writeDouble(this.pieces_in_set);

        dest.writeInt(this.is_private);
        dest.writeInt(this.is_visible);
        dest.writeInt(this.stock);

        dest.writeString(this.thumb1_path);
        dest.writeString(this.thumb2_path);

        dest.writeDouble(this.quantity);

        dest.writeDouble(subTotal);
    }

    /**
     * The Parcelable contract requires this exact name; the platform looks the field up to rebuild
     * single instances and arrays.
     */
    public static final Parcelable.Creator<ShoppingCartProduct> CREATOR
            = new Parcelable.Creator<ShoppingCartProduct>() {

        public ShoppingCartProduct createFromParcel(Parcel in) {
            return new ShoppingCartProduct(in);
        }

        // Allocates an array of the given size with every slot null, for the platform to fill
        // while unparcelling.
        public ShoppingCartProduct[] newArray(int size) {
            return new ShoppingCartProduct[size];
        }
    };
}
