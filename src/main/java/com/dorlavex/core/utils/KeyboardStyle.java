/*
 * Defines two keyboard styles, each with a numeric id and a display label. getFromId maps a stored
 * id back to a style and falls back to FULL_KEYBOARD_STYLE for unknown ids. getTextArray lists the
 * labels in declaration order, so each label's index equals its style's id.
 */
package com.dorlavex.core.utils;

public enum KeyboardStyle {
    NUMBER_STYLE(0,"Number"), FULL_KEYBOARD_STYLE(1,"Full Keyboard Style");

    private final String text;
    private final int id;

    private KeyboardStyle(int id, String text) {
        this.text = text;
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }

    public static KeyboardStyle getFromId(int id) {
        for (KeyboardStyle style : KeyboardStyle.values()) {
            if (style.getId() == id) {
                return style;
            }
        }
        // An unmatched id, for example 7 or -1, yields the full keyboard style instead of null.
        return FULL_KEYBOARD_STYLE;
    }

    public static String[] getTextArray(){
        // The array is sized and filled from values(), so index 0 is "Number" and index 1 is "Full
        // Keyboard Style".
        String[] resultStringArray = new String[KeyboardStyle.values().length];
        int i=0;
        for(KeyboardStyle style : KeyboardStyle.values()){
            resultStringArray[i++] = style.getText();
        }

        return resultStringArray;
    }
}
