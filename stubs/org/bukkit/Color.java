// Stand-in for the Paper server's API, not the API: only what the plug-in calls (see README).
package org.bukkit;

public record Color(int red, int green, int blue) {

    public Color {
        for (int channel : new int[] {red, green, blue}) {
            if (channel < 0 || channel > 255) {
                throw new IllegalArgumentException("Colour channel outside 0..255: " + channel);
            }
        }
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }
}
