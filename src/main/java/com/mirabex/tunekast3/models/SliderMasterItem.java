/*
 * Carries one slider cell as plain strings set one at a time. Its parts are a main image, four
 * text lines that each have a colour and an alpha, a bar image, an action image, the action type
 * and URL, and the cell's own md5. Each image arrives as four strings: URL, md5, width and height.
 * None of these is parsed, so sizes and alpha values stay as text. The class has only setters and
 * keeps no derived state, so the order of the setter calls does not matter.
 */
package com.mirabex.tunekast3.models;

/**
 * One cell of the slider: image, up to four coloured text lines, a bar image and an action
 * (type, URL and image).
 */
public class SliderMasterItem {

    private String sliderCellId;
    /**
     * The four cellImg fields describe the main picture; width and height are text, so a caller
     * needing pixels must parse them.
     */
    private String cellImg;
    private String cellImgMd5;
    private String cellImgWidth;
    private String cellImgHeight;
    /**
     * Each of the four lines has a text, a colour and an alpha, all kept as strings exactly as
     * given; nothing here checks the colour format or the alpha range.
     */
    private String line1;
    private String line1Color;
    private String line1Alpha;
    private String line2;
    private String line2Color;
    private String line2Alpha;
    private String line3;
    private String line3Color;
    private String line3Alpha;
    private String line4;
    private String line4Color;
    private String line4Alpha;
    /**
     * The bar image follows the same URL, md5, width and height pattern as the main image.
     */
    private String cellBarImg;
    private String cellBarImgMd5;
    private String cellBarImgWidth;
    private String cellBarImgHeight;
    /**
     * The action image follows that pattern too, and goes with the action type and URL below.
     */
    private String cellAtnImg;
    private String cellAtnImgMd5;
    private String cellAtnImgWidth;
    private String cellAtnImgHeight;
    private String cellAtnType;
    private String cellAtnUrl;
    private String cellType;
    /**
     * The md5 of this one cell, stored as given; SliderMaster keeps its own md5 covering all
     * cells.
     */
    private String cellMd5;

    public void setSliderCellId(String sliderCellId) {
        this.sliderCellId = sliderCellId;
    }

    public void setCellImg(String cellImg) {
        this.cellImg = cellImg;
    }

    public void setCellImgMd5(String cellImgMd5) {
        this.cellImgMd5 = cellImgMd5;
    }

    public void setCellImgWidth(String cellImgWidth) {
        this.cellImgWidth = cellImgWidth;
    }

    public void setCellImgHeight(String cellImgHeight) {
        this.cellImgHeight = cellImgHeight;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine1Color(String line1Color) {
        this.line1Color = line1Color;
    }

    public void setLine1Alpha(String line1Alpha) {
        this.line1Alpha = line1Alpha;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setLine2Color(String line2Color) {
        this.line2Color = line2Color;
    }

    public void setLine2Alpha(String line2Alpha) {
        this.line2Alpha = line2Alpha;
    }

    public void setLine3(String line3) {
        this.line3 = line3;
    }

    public void setLine3Color(String line3Color) {
        this.line3Color = line3Color;
    }

    public void setLine3Alpha(String line3Alpha) {
        this.line3Alpha = line3Alpha;
    }

    public void setLine4(String line4) {
        this.line4 = line4;
    }

    public void setLine4Color(String line4Color) {
        this.line4Color = line4Color;
    }

    public void setLine4Alpha(String line4Alpha) {
        this.line4Alpha = line4Alpha;
    }

    public void setCellBarImg(String cellBarImg) {
        this.cellBarImg = cellBarImg;
    }

    public void setCellBarImgMd5(String cellBarImgMd5) {
        this.cellBarImgMd5 = cellBarImgMd5;
    }

    public void setCellBarImgWidth(String cellBarImgWidth) {
        this.cellBarImgWidth = cellBarImgWidth;
    }

    public void setCellBarImgHeight(String cellBarImgHeight) {
        this.cellBarImgHeight = cellBarImgHeight;
    }

    public void setCellAtnImg(String cellAtnImg) {
        this.cellAtnImg = cellAtnImg;
    }

    public void setCellAtnImgMd5(String cellAtnImgMd5) {
        this.cellAtnImgMd5 = cellAtnImgMd5;
    }

    public void setCellAtnImgWidth(String cellAtnImgWidth) {
        this.cellAtnImgWidth = cellAtnImgWidth;
    }

    /**
     * Sets cellAtnImgHeight, the height of the action image, under this exact method name.
     */
    public void setCellAtnImgHeigh(String cellAtnImgHeight) {
        this.cellAtnImgHeight = cellAtnImgHeight;
    }

    public void setCellAtnType(String cellAtnType) {
        this.cellAtnType = cellAtnType;
    }

    public void setCellAtnUrl(String cellAtnUrl) {
        this.cellAtnUrl = cellAtnUrl;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public void setCellMd5(String cellMd5) {
        this.cellMd5 = cellMd5;
    }
}
