package com.dravorio.demo.classes;

/**
 * One row of a product's attribute list. type is 0 for a header, 1 for a name/value row and 2 for
 * a description; text2 is empty for headers and descriptions.
 */
public class AttributeGroup {

    int type;
    String text1;
    String text2;

    public AttributeGroup(int type, String text1, String text2) {
        this.type = type;
        this.text1 = text1;
        this.text2 = text2;
    }

    public int getType() {
        return type;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }
}
