/*
 * Base class extended by every module subtype in this package; it holds the fields they all share.
 * Its type string names the kind of module an instance is. The MODULE_TYPE constants list the
 * known type values, and subtypes such as QuizzModule, MCQModule and PhotoModule match them by
 * name. The class itself never checks type against these constants, so any string can be stored.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Logic;

public class Module {

    /**
     * The string values, not the constant names, are what type holds. Note that
     * MODULE_TYPE_QRCODE_HUNT_LEVEL is "level", so a value cannot always be guessed from the
     * constant's name.
     */
    public static final String MODULE_TYPE_QUIZZ = "quizz";
    public static final String MODULE_TYPE_PUZZLE = "puzzle";
    public static final String MODULE_TYPE_QRCODE_HUNT = "qrcode_hunt";
    public static final String MODULE_TYPE_MCQ = "mcq";
    public static final String MODULE_TYPE_IMAGE_MCQ = "image_mcq";
    public static final String MODULE_TYPE_DIAPORAMA = "diaporama";
    public static final String MODULE_TYPE_DIFFERENCES = "differences";
    public static final String MODULE_TYPE_SELFIE = "selfie";
    public static final String MODULE_TYPE_SCORE_CONVERSATION = "score_conversation";
    public static final String MODULE_TYPE_SCORE_DIAPORAMA = "score_diaporama";
    public static final String MODULE_TYPE_PICTURE_SLIDER = "picture_slider";
    public static final String MODULE_TYPE_CONVERSATION = "conversation";
    public static final String MODULE_TYPE_PROGRESSION = "progression";
    public static final String MODULE_TYPE_DIFFERENCES_PHOTOSPHERE = "differences_photosphere";
    public static final String MODULE_TYPE_MARKDOWN = "markdown";
    public static final String MODULE_TYPE_RATING = "rating";
    public static final String MODULE_TYPE_AUTOMATON = "automaton";
    public static final String MODULE_TYPE_COMPASS = "compass";
    public static final String MODULE_TYPE_SHAKE_CONTEST = "shake_contest";
    public static final String MODULE_TYPE_LIST = "list";
    public static final String MODULE_TYPE_SATELLITES = "satellites";
    public static final String MODULE_TYPE_PHOTOSPHERE = "photosphere";
    public static final String MODULE_TYPE_VIDEOSPHERE = "videosphere";
    public static final String MODULE_TYPE_AUGMENTED_REALITY = "augmented_reality";
    public static final String MODULE_TYPE_QRCODE_HUNT_LEVEL = "level";
    public static final String MODULE_TYPE_CHOICE = "choice";
    public static final String MODULE_TYPE_SILENCE = "silence";
    public static final String MODULE_TYPE_PHOTO = "photo";
    public static final String MODULE_TYPE_SONOMETER = "sonometer";
    public static final String MODULE_TYPE_GALLERY = "gallery";
    public static final String MODULE_TYPE_SESSION = "session";
    public static final String MODULE_TYPE_DRAGDROP = "dragdrop";
    public static final String MODULE_TYPE_VIDEO = "video";
    public static final String MODULE_TYPE_OBJECT3D = "object3d";
    public static final String MODULE_TYPE_SCRATCH = "scratch";
    public static final String MODULE_TYPE_SLASHER = "slasher";

    /**
     * Identifier of the module; scenarioId holds a second identifier string alongside it.
     */
    public String _id;
    public String type;
    public String scenarioId;
    public String title;
    public String background;
    public String instruction;
    public String icon;
    /**
     * timeLimit and securityTimeLimit are plain ints that default to 0; this class fixes no unit
     * for them.
     */
    public int timeLimit;
    public int securityTimeLimit;
    /**
     * Holds a ModuleToolButton; null until assigned.
     */
    public ModuleToolButton toolButton;
    /**
     * List of Logic entries, null until assigned rather than empty.
     */
    public ArrayList<Logic> onNext;
    /**
     * Integer order value, defaulting to 0.
     */
    public int order;
    /**
     * Defaults to false unless set.
     */
    public boolean canGoBack = false;
    public String music;
    /**
     * score and maxScore both default to 0 and are plain ints with no bound enforced here.
     */
    public int score;
    public int maxScore;
}
