package com.synodor.library.util;

public class ColorUtil {
    // maps a value onto an opaque color along the hue palette
    public static int getPaletteColor(float hue) {
        // Hue is split into five segments, e.g. hue 0.5: base 2, fraction 0.5, giving 0xff00ff7f.
        int base = (int) (hue * 5);
        float fraction = hue * 5 - base;
        int color = 0xff000000;
        for (int i = 0; i < 3; i++) {
            int a = ((base + 4 - i * 2) % 6) / 3;
            int b = ((base + 5 - i * 2) % 6) / 3;
            color |= (int) (255 * (a + (b - a) * fraction)) << (2 - i) * 8;
        }
        return color;
    }
}
