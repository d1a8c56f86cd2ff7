/*
 * Holds the values of one float-menu entry; all fields are final except endPath, which is public
 * and can be changed. Only the title, the title colour and the icon have getters.
 */
package model.floating;

import android.graphics.Bitmap;

/**
 * One entry of the float menu: title, colours, icon and the page path it opens.
 */
public class FloatItem {

    private final String title;
    private final int titleColor;
    private final int bgColor;
    private final Bitmap icon;
    private final String dotNum;

    /**
     * Path appended to the mailing address to form the page URL ("" for the hide entry).
     */
    public String endPath;

    /**
     * Stores every argument as given; null values are not rejected here.
     */
    public FloatItem(String title, int titleColor, int bgColor, Bitmap icon, String dotNum, String endPath) {
        this.title = title;
        this.titleColor = titleColor;
        this.bgColor = bgColor;
        this.icon = icon;
        this.dotNum = dotNum;
        this.endPath = endPath;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
