package org.bukkit;

/** Stand-in for the Bukkit API's ChatColor: only the colour-code translation that the plug-in calls. */
public final class ChatColor {

    /** The character that starts a colour or format code in chat. */
    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnor";

    private ChatColor() {
    }

    /** Turns each altColorChar that is followed by a known code into the chat colour character. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == altColorChar && CODES.indexOf(code) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = code;
            }
        }
        return new String(chars);
    }
}
