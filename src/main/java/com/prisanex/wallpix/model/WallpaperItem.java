package com.prisanex.wallpix.model;

/**
 * One entry of a wallpaper list. The image file name is reached as image, imageUrl and img, the
 * description also as desc and the resolution also as res; viewType is also set as type. id is
 * the wallpaper's id from the server, or the table row ID for a stored favourite, whose wallpaper
 * id is imgId.
 */
public class WallpaperItem {

    private String image;
    private String category;
    private String description;
    private String downloads;
    private String size;
    private String id;
    private int imgId;
    private int pro;
    private String resolution;
    private int color;
    private int viewType;
    private boolean favorite;

    public String getImage() {
        return image;
    }

    public String getImageUrl() {
        return image;
    }

    public String getImg() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageUrl(String image) {
        this.image = image;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public String getDesc() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    public int getPro() {
        return pro;
    }

    public void setPro(int pro) {
        this.pro = pro;
    }

    public String getResolution() {
        return resolution;
    }

    public String getRes() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setRes(String resolution) {
        this.resolution = resolution;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
