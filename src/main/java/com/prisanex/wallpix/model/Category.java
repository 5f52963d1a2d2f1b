package com.prisanex.wallpix.model;

/**
 * One row of the category list: its name and the file name of its thumbnail.
 */
public class Category {

    private String name;
    private String image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
