/*
 * Module subtype holding a list of accepted answers that starts empty, a banner, an input type and
 * points defaulting to 10.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class QuizzModule extends Module {

    /**
     * Values for inputType, which defaults to text; the field is a plain String and is not checked
     * against them.
     */
    public static final String INPUT_TYPE_TEXT = "text";
    public static final String INPUT_TYPE_NUMBER = "number";
    public static final String INPUT_TYPE_DATE = "date";


    public ArrayList<String> answers = new ArrayList<>();
    public String banner;
    public String inputType = INPUT_TYPE_TEXT;
    public int points = 10;
}
