/*
 * Holds public, mutable style values (corner alignments, stroke, colors, padding, icon, text and
 * size limits) in one lazily created shared instance. getDefault creates the instance on first
 * use. getInstance(false) returns null until then. Fields have no validation, and changes are seen
 * by every holder of the instance.
 */
package ui.style;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import widget.Alignment;

public class ThemeConfig {
    private static ThemeConfig instance;

    public Alignment topLeftCorner = Alignment.START;
    public Alignment topRightCorner = Alignment.START;
    /**
     * The only corner that defaults to END; the other corners start at START.
     */
    public Alignment bottomRightCorner = Alignment.END;
    public Alignment bottomLeftCorner = Alignment.START;
    public Alignment bottomCorner = Alignment.START;
    public boolean checked = false;
    public int strokeWidth = 0;
    public int cornerRadius = 0;
    public ColorStateList strokeColor = null;
    public ColorStateList backgroundColor = null;
    public ColorStateList rippleColor = null;
    public int paddingStart = 0;
    public int paddingEnd = 0;
    public Drawable icon = null;
    public int iconPadding = 0;
    public int textSize = 0;
    public ColorStateList textColor = null;
    public int minWidth = 0;
    public int minHeight = 0;
    public int elevation = 0;
    public int maxWidth = 0;
    public int maxHeight = 0;

    public static ThemeConfig getDefault() {
        return getInstance(true);
    }

    // Returns the shared instance, creating it only when asked to.
    public static ThemeConfig getInstance(boolean create) {
        // When create is false and no instance exists yet, null is returned.
        if (instance == null && create) {
            instance = new ThemeConfig();
        }
        return instance;
    }
}
