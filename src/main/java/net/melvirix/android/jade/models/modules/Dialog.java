/*
 * Describes one dialog entry: text, icon, sound, colours, a size and two pipe-separated strings,
 * align and position, that getAlignment and getPosition turn into Android Gravity bit masks. Both
 * methods return 0 for a null or empty string. Otherwise they split on '|' and OR together the
 * flag of each token they recognise, skipping the rest. getPosition accepts the same tokens as
 * getAlignment plus top and bottom.
 */
package net.melvirix.android.jade.models.modules;

import android.view.Gravity;

import com.google.common.base.Strings;

public class Dialog {

    /**
     * Values for size; the field defaults to large.
     */
    public static final String DIALOG_SIZE_LARGE = "large";
    public static final String DIALOG_SIZE_SMALL = "small";

    /**
     * Tokens accepted in align, and in position along with top and bottom. Matching is exact and
     * case-sensitive.
     */
    public static final String DIALOG_TEXT_ALIGN_LEFT = "left";
    public static final String DIALOG_TEXT_ALIGN_RIGHT = "right";
    public static final String DIALOG_TEXT_ALIGN_START = "start";
    public static final String DIALOG_TEXT_ALIGN_END = "end";
    public static final String DIALOG_TEXT_ALIGN_CENTER = "center";

    public String text;
    public String icon;
    public boolean animate;
    public String position;
    public String size = DIALOG_SIZE_LARGE;
    public String textColor;
    public String background;
    public String align;
    public String sound;

    /**
     * Example: align "center|start" splits into two tokens, giving Gravity.CENTER | Gravity.START.
     * A token such as "Center" or " start" with a leading space matches no case and adds nothing.
     */
    public int getAlignment() {
        if(Strings.isNullOrEmpty(align)) {
            return 0;
        }
        // split takes a regular expression, so the pipe is escaped. An unescaped pipe matches the
        // empty string and would split between every character.
        String[] alignments = align.split("\\|");
        // Flags are combined with bitwise OR, so repeating a token changes nothing.
        int result = 0;
        for(int i=0;i<alignments.length;i++) {
            switch(alignments[i]) {
                case DIALOG_TEXT_ALIGN_CENTER:
                    result |= Gravity.CENTER;
                    break;
                case DIALOG_TEXT_ALIGN_END:
                    result |= Gravity.END;
                    break;
                case DIALOG_TEXT_ALIGN_LEFT:
                    result |= Gravity.LEFT;
                    break;
                case DIALOG_TEXT_ALIGN_RIGHT:
                    result |= Gravity.RIGHT;
                    break;
                case DIALOG_TEXT_ALIGN_START:
                    result |= Gravity.START;
                    break;
            }
        }
        return result;
    }

    /**
     * Same parsing as getAlignment, applied to position. For example, "bottom|end" yields
     * Gravity.BOTTOM | Gravity.END, and a string with no known token yields 0.
     */
    public int getPosition() {
        if(Strings.isNullOrEmpty(position)) {
            return 0;
        }
        String[] alignments = position.split("\\|");
        int result = 0;
        for(int i=0;i<alignments.length;i++) {
            switch(alignments[i]) {
                case DIALOG_TEXT_ALIGN_CENTER:
                    result |= Gravity.CENTER;
                    break;
                case DIALOG_TEXT_ALIGN_END:
                    result |= Gravity.END;
                    break;
                case DIALOG_TEXT_ALIGN_LEFT:
                    result |= Gravity.LEFT;
                    break;
                case DIALOG_TEXT_ALIGN_RIGHT:
                    result |= Gravity.RIGHT;
                    break;
                case DIALOG_TEXT_ALIGN_START:
                    result |= Gravity.START;
                    break;
                case "top":
                    result |= Gravity.TOP;
                    break;
                case "bottom":
                    result |= Gravity.BOTTOM;
                    break;
            }
        }
        return result;
    }
}
