package com.dalvatia.amazonscanner;

/**
 * One row of the watch list: the item's image address, name, price text and rating.
 */
public class RowItem {
    private String image;
    private String name;
    private String price;
    private Float rating;

    public RowItem(String image, String name, String price, Float rating) {
        this.image = image;
        this.name = name;
        this.price = price;
        this.rating = rating;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public Float getRating() {
        return rating;
    }
}
