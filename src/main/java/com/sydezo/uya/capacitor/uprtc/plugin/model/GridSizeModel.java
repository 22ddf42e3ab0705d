/*
 * Describes a grid by its row and column counts, fixed at construction, plus a cell side, view
 * width and view height. The three size fields are filled in later through setters and stay null
 * until they are set.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.model;

public class GridSizeModel {

    private Integer row;    // 行
    private Integer col;    // 列

    private Integer side;  // 边长，或宽度 [px]

    private Integer width;  // 视图宽度 [px]
    private Integer height; // 视图高度 [px]

    /**
     * side is set to null explicitly, while width and height are null by default. Callers must
     * check for null before unboxing any size.
     */
    public GridSizeModel(Integer row, Integer col) {
        this.row = row;
        this.col = col;
        this.side = null;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getRow() {
        return row;
    }

    public Integer getSide() {
        return side;
    }

    public Integer getWidth() {
        return width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setSide(Integer side) {
        this.side = side;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return "GridSizeModel{" +
                "row=" + row +
                ", col=" + col +
                ", side=" + side +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
