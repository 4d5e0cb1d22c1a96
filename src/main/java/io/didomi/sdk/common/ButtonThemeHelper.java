/*
 * Turns the theme's colour strings and button settings into Android colours and GradientDrawables;
 * the regular and highlight backgrounds both go through background, which adds the corner radius
 * and an optional border.
 */
package io.didomi.sdk.common;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import io.didomi.sdk.config.AppConfiguration;

/**
 * Colours and backgrounds of the buttons from the configuration's theme.
 */
public class ButtonThemeHelper {

    public static int calculateThemeColor(AppConfiguration.Theme theme) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, as do the
        // other colour parses here.
        return Color.parseColor(theme.getColor());
    }

    public static GradientDrawable calculateHighlightBackground(AppConfiguration.Theme theme, int backgroundColor) {
        // The highlight fill is the colour the caller passes, not one read from the highlight
        // theme.
        return background(theme.getButtonsThemeConfig().getHighlight(), backgroundColor);
    }

    public static GradientDrawable calculateRegularBackground(AppConfiguration.Theme theme) {
        AppConfiguration.Theme.ButtonsThemeConfig.ButtonTheme regular = theme.getButtonsThemeConfig().getRegular();
        // Without a background colour the regular button is transparent, showing only its text and
        // any border.
        int color = regular.getBackgroundColor() != null ? Color.parseColor(regular.getBackgroundColor()) : Color.TRANSPARENT;
        return background(regular, color);
    }

    public static int calculateRegularTextColor(AppConfiguration.Theme theme) {
        String textColor = theme.getButtonsThemeConfig().getRegular().getTextColor();
        // Falls back to the theme's main colour, the same one calculateThemeColor returns.
        return Color.parseColor(textColor != null ? textColor : theme.getColor());
    }

    public static int calculateLinkColor(AppConfiguration.Theme theme) {
        return Color.parseColor(theme.getLinkColor());
    }

    public static boolean isLinkColorSet(AppConfiguration.Theme theme) {
        return theme.getLinkColor() != null;
    }

    private static GradientDrawable background(AppConfiguration.Theme.ButtonsThemeConfig.ButtonTheme buttonTheme, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(Float.parseFloat(buttonTheme.getBorderRadius()));
        // The stroke is drawn only when a border colour is set; its width string is then parsed as
        // whole pixels.
        if (buttonTheme.getBorderColor() != null) {
            drawable.setStroke(Integer.parseInt(buttonTheme.getBorderWidth()), Color.parseColor(buttonTheme.getBorderColor()));
        }
        return drawable;
    }
}
