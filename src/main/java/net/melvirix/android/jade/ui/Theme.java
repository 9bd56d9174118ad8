/*
 * Holds the app's single shared palette and set of themed image-resource names, and paints them
 * onto Android views. init loads default colors from the app's color resources and clears every
 * resource name. loadColors then overrides individual colors from a map of color strings, and
 * loadRes replaces the image names from another map, so init must run first for the defaults to be
 * right. The apply methods read these fields at call time, so a view themed before a load keeps
 * the older colors. Image-backed themes are resolved through DataProvider and fetched
 * asynchronously by ResourceLoader, and the view is updated from the completion callback.
 */
package net.melvirix.android.jade.ui;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.HashMap;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.StateDrawableBuilder;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;
import net.melvirix.android.jade.ui.widgets.rangebar.RangeBar;
import net.melvirix.android.jade.util.StretchedDrawable;

public class Theme {
    public static final String TAG = "Theme";

    /**
     * Keys expected in the map given to loadColors; each maps to one color field. Values are
     * strings that Color.parseColor understands, such as "#RRGGBB" or "#AARRGGBB".
     */
    public static final String COLOR_PRIMARY = "color_primary";
    public static final String COLOR_ACCENT = "color_accent";
    public static final String COLOR_ACCENT_LIGHT = "color_accent_light";
    public static final String COLOR_ACCENT_DARK = "color_accent_dark";
    /**
     * The cardview and dialog keys have the same text as the matching RES_ keys below; they do not
     * clash because colors and resource names arrive in separate maps.
     */
    public static final String COLOR_CARDVIEW_BACKGROUND = "cardview_background";
    public static final String COLOR_CARDVIEW_TEXT = "cardview_text";
    public static final String COLOR_DIALOG_BACKGROUND = "dialog_background";
    public static final String COLOR_DIALOG_TEXT = "dialog_text";
    public static final String COLOR_CONFIRM = "color_confirm";
    public static final String COLOR_ERROR = "color_error";
    public static final String COLOR_PRIMARY_LIGHT = "color_primary_light";
    public static final String COLOR_PRIMARY_DARK = "color_primary_dark";
    public static final String COLOR_ACCENT_TRANSPARENT = "color_accent_transparent";
    public static final String COLOR_ACCENT_LIGHT_TRANSPARENT = "color_accent_light_transparent";
    public static final String COLOR_ACCENT_DARK_TRANSPARENT = "color_accent_dark_transparent";
    public static final String COLOR_PRIMARY_TRANSPARENT = "color_primary_transparent";
    public static final String COLOR_PRIMARY_LIGHT_TRANSPARENT = "color_primary_light_transparent";
    public static final String COLOR_PRIMARY_DARK_TRANSPARENT = "color_primary_dark_transparent";
    public static final String COLOR_ACTIONBAR_BACKGROUND = "actionbar_background";
    public static final String COLOR_ADVENTURE_BACKGROUND = "adventure_background";

    /**
     * Live palette read by every apply method. After init each field holds its resource default,
     * and loadColors replaces only the fields whose key it can parse.
     */
    public int colorPrimary;
    public int colorPrimaryTransparent;
    public int colorPrimaryLight;
    public int colorPrimaryLightTransparent;
    public int colorPrimaryDark;
    public int colorPrimaryDarkTransparent;
    public int colorAccent;
    public int colorAccentTransparent;
    public int colorAccentLight;
    public int colorAccentLightTransparent;
    public int colorAccentDark;
    public int colorAccentDarkTransparent;
    public int colorCardviewBackground;
    public int colorCardviewText;
    public int colorDialogBackground;
    public int colorDialogText;
    public int colorConfirm;
    public int colorError;
    public int colorActionbarBackground;
    public int colorAdventureBackground;
    /**
     * Becomes true when loadColors receives a non-empty map, even if none of its values parse;
     * init sets it back to false.
     */
    public boolean colorsInitialized = false;

    /**
     * Keys expected in the map given to loadRes; each value is a resource name later passed to
     * DataProvider.getResource. The action bar entry is read from the key "navigation_background".
     */
    public static final String RES_BANNER = "banner";
    public static final String RES_CARDVIEW_BACKGROUND = "cardview_background";
    public static final String RES_DIALOG_BACKGROUND = "dialog_background";
    public static final String RES_ACTIONBAR_BACKGROUND = "navigation_background";
    public static final String RES_POINT_CHECK_BACKGROUND = "point_check_background";
    public static final String RES_POINT_CHECK_COVER = "point_check_cover";
    public static final String RES_POINT_CHECK_CLUES_NORMAL = "point_check_clues_normal";
    public static final String RES_POINT_CHECK_CLUES_PRESSED = "point_check_clues_pressed";
    public static final String RES_POINT_CHECK_FOUND_NORMAL = "point_check_found_normal";
    public static final String RES_POINT_CHECK_FOUND_PRESSED = "point_check_found_pressed";
    public static final String RES_COMPASS_BACKGROUND = "compass_background";
    public static final String RES_COMPASS_COVER = "compass_cover";
    public static final String RES_COMPASS_NEEDLE = "compass_needle";
    public static final String RES_MAP_MARKER = "map_marker";
    public static final String RES_MAP_CHECKED_MARKER = "map_checked_marker";
    public static final String RES_MAP_LOCATION_MARKER = "map_location_marker";
    public static final String RES_PANIC_LAYER = "panic_layer";
    public static final String RES_ICON_MENU = "icon_menu";
    public static final String RES_ICON_TAGS_FILTER = "icon_tags_filter";
    public static final String RES_ADVENTURE_POINT_ICON = "adventure_point_icon";
    public static final String RES_ADVENTURE_TIMER_ICON = "adventure_timer_icon";
    public static final String RES_ADVENTURE_SCORE_ICON = "adventure_score_icon";
    public static final String RES_ADVENTURE_PROGRESS_BACKGROUND = "adventure_progress_background";

    /**
     * Names of themed images. Null means no themed image, and apply(CardView) and apply(ActionBar)
     * then fall back to a plain color.
     */
    public String resCardviewBackground;
    public String resDialogBackground;
    public String resActionbarBackground;
    public String resIconMenu;
    public String resIconTagsFilter;
    public String resAdventurePointIcon;
    public String resAdventureProgressBackground;
    public String resAdventureScoreIcon;
    public String resAdventureTimerIcon;
    public String resBanner;
    public String resCompassBackground;
    public String resCompassCover;
    public String resCompassNeedle;
    public String resMapCheckedMarker;
    public String resMapLocationMarker;
    public String resMapMarker;
    public String resPanicLayer;
    public String resPointCheckBackground;
    public String resPointCheckCluesNormal;
    public String resPointCheckCluesPressed;
    public String resPointCheckCover;
    public String resPointCheckFoundNormal;
    public String resPointCheckFoundPressed;
    /**
     * Becomes true when loadRes receives a non-empty map; init sets it back to false.
     */
    public boolean resInitialized = false;

    /**
     * Eagerly created shared instance. apply(ActionBar) reads colorPrimary through getInstance,
     * which returns this same object.
     */
    private static final Theme instance = new Theme();

    public static Theme getInstance() {
        return instance;
    }

    /**
     * Resets the theme to the built-in look: each color comes from its color resource and each
     * resource name becomes null. The action bar color starts from the primary color resource
     * rather than a resource of its own. Call this before loadColors, because loadColors keeps the
     * current value for any key it lacks.
     */
    public void init(Context context) {
        colorPrimary = ContextCompat.getColor(context, R.color.color_primary);
        colorPrimaryTransparent = ContextCompat.getColor(context, R.color.color_primary_transparent);
        colorPrimaryLight = ContextCompat.getColor(context, R.color.color_primary_light);
        colorPrimaryLightTransparent = ContextCompat.getColor(context, R.color.color_primary_light_transparent);
        colorPrimaryDark = ContextCompat.getColor(context, R.color.color_primary_dark);
        colorPrimaryDarkTransparent = ContextCompat.getColor(context, R.color.color_primary_dark_transparent);
        colorAccent = ContextCompat.getColor(context, R.color.color_accent);
        colorAccentTransparent = ContextCompat.getColor(context, R.color.color_accent_transparent);
        colorAccentLight = ContextCompat.getColor(context, R.color.color_accent_light);
        colorAccentLightTransparent = ContextCompat.getColor(context, R.color.color_accent_light_transparent);
        colorAccentDark = ContextCompat.getColor(context, R.color.color_accent_dark);
        colorAccentDarkTransparent = ContextCompat.getColor(context, R.color.color_accent_dark_transparent);
        colorActionbarBackground = ContextCompat.getColor(context, R.color.color_primary);
        colorAdventureBackground = ContextCompat.getColor(context, R.color.adventure_background);
        colorCardviewBackground = ContextCompat.getColor(context, R.color.cardview_background);
        colorCardviewText = ContextCompat.getColor(context, R.color.cardview_text);
        colorDialogBackground = ContextCompat.getColor(context, R.color.dialog_background);
        colorDialogText = ContextCompat.getColor(context, R.color.dialog_text);
        colorConfirm = ContextCompat.getColor(context, R.color.color_confirm);
        colorError = ContextCompat.getColor(context, R.color.color_error);
        // With every name cleared, the apply methods use plain colors until loadRes supplies
        // images.
        resCardviewBackground = null;
        resDialogBackground = null;
        resActionbarBackground = null;
        resIconMenu = null;
        resIconTagsFilter = null;
        resAdventurePointIcon = null;
        resAdventureProgressBackground = null;
        resAdventureScoreIcon = null;
        resAdventureTimerIcon = null;
        resBanner = null;
        resCompassBackground = null;
        resCompassCover = null;
        resCompassNeedle = null;
        resMapCheckedMarker = null;
        resMapLocationMarker = null;
        resMapMarker = null;
        resPanicLayer = null;
        resPointCheckBackground = null;
        resPointCheckCluesNormal = null;
        resPointCheckCluesPressed = null;
        resPointCheckCover = null;
        resPointCheckFoundNormal = null;
        resPointCheckFoundPressed = null;
        // Both flags go false, so callers can tell that only defaults are in place.
        colorsInitialized = false;
        resInitialized = false;
    }

    /**
     * Overrides colors from a key-to-color-string map. A null or empty map changes nothing,
     * colorsInitialized included. Missing, empty or unparseable entries keep their current value;
     * for example {"color_accent": "#FF5722"} changes colorAccent alone.
     */
    public void loadColors(HashMap<String, String> colors) {
        if (colors == null || colors.size() == 0) {
            return;
        }

        // Each current value is passed as the fallback, so the order of these lines does not
        // matter and repeated calls layer on top of one another.
        colorPrimary = loadColor(colors, COLOR_PRIMARY, colorPrimary);
        colorPrimaryTransparent = loadColor(colors, COLOR_PRIMARY_TRANSPARENT, colorPrimaryTransparent);
        colorPrimaryLight = loadColor(colors, COLOR_PRIMARY_LIGHT, colorPrimaryLight);
        colorPrimaryLightTransparent = loadColor(colors, COLOR_PRIMARY_LIGHT_TRANSPARENT, colorPrimaryLightTransparent);
        colorPrimaryDark = loadColor(colors, COLOR_PRIMARY_DARK, colorPrimaryDark);
        colorPrimaryDarkTransparent = loadColor(colors, COLOR_PRIMARY_DARK_TRANSPARENT, colorPrimaryDarkTransparent);
        colorAccent = loadColor(colors, COLOR_ACCENT, colorAccent);
        colorAccentTransparent = loadColor(colors, COLOR_ACCENT_TRANSPARENT, colorAccentTransparent);
        colorAccentLight = loadColor(colors, COLOR_ACCENT_LIGHT, colorAccentLight);
        colorAccentLightTransparent = loadColor(colors, COLOR_ACCENT_LIGHT_TRANSPARENT, colorAccentLightTransparent);
        colorAccentDark = loadColor(colors, COLOR_ACCENT_DARK, colorAccentDark);
        colorAccentDarkTransparent = loadColor(colors, COLOR_ACCENT_DARK_TRANSPARENT, colorAccentDarkTransparent);
        colorActionbarBackground = loadColor(colors, COLOR_ACTIONBAR_BACKGROUND, colorActionbarBackground);
        colorAdventureBackground = loadColor(colors, COLOR_ADVENTURE_BACKGROUND, colorAdventureBackground);
        colorCardviewBackground = loadColor(colors, COLOR_CARDVIEW_BACKGROUND, colorCardviewBackground);
        colorCardviewText = loadColor(colors, COLOR_CARDVIEW_TEXT, colorCardviewText);
        colorDialogBackground = loadColor(colors, COLOR_DIALOG_BACKGROUND, colorDialogBackground);
        colorDialogText = loadColor(colors, COLOR_DIALOG_TEXT, colorDialogText);
        colorConfirm = loadColor(colors, COLOR_CONFIRM, colorConfirm);
        colorError = loadColor(colors, COLOR_ERROR, colorError);
        colorsInitialized = true;
    }

    /**
     * Unlike loadColors, every field is replaced from the map. A name absent from a non-empty map
     * becomes null and drops any image set earlier. A null or empty map changes nothing.
     */
    public void loadRes(HashMap<String, String> res) {
        if (res == null || res.size() == 0) {
            return;
        }

        resCardviewBackground = res.get(RES_CARDVIEW_BACKGROUND);
        resDialogBackground = res.get(RES_DIALOG_BACKGROUND);
        resActionbarBackground = res.get(RES_ACTIONBAR_BACKGROUND);
        resIconMenu = res.get(RES_ICON_MENU);
        resIconTagsFilter = res.get(RES_ICON_TAGS_FILTER);
        resAdventurePointIcon = res.get(RES_ADVENTURE_POINT_ICON);
        resAdventureProgressBackground = res.get(RES_ADVENTURE_PROGRESS_BACKGROUND);
        resAdventureScoreIcon = res.get(RES_ADVENTURE_SCORE_ICON);
        resAdventureTimerIcon = res.get(RES_ADVENTURE_TIMER_ICON);
        resBanner = res.get(RES_BANNER);
        resCompassBackground = res.get(RES_COMPASS_BACKGROUND);
        resCompassCover = res.get(RES_COMPASS_COVER);
        resCompassNeedle = res.get(RES_COMPASS_NEEDLE);
        resMapCheckedMarker = res.get(RES_MAP_CHECKED_MARKER);
        resMapLocationMarker = res.get(RES_MAP_LOCATION_MARKER);
        resMapMarker = res.get(RES_MAP_MARKER);
        resPanicLayer = res.get(RES_PANIC_LAYER);
        resPointCheckBackground = res.get(RES_POINT_CHECK_BACKGROUND);
        resPointCheckCluesNormal = res.get(RES_POINT_CHECK_CLUES_NORMAL);
        resPointCheckCluesPressed = res.get(RES_POINT_CHECK_CLUES_PRESSED);
        resPointCheckCover = res.get(RES_POINT_CHECK_COVER);
        resPointCheckFoundNormal = res.get(RES_POINT_CHECK_FOUND_NORMAL);
        resPointCheckFoundPressed = res.get(RES_POINT_CHECK_FOUND_PRESSED);
        resInitialized = true;
    }

    /**
     * A parsed value of 0 counts the same as a missing entry. So "#00000000" (fully transparent
     * black, which parses to 0) cannot be set, and the default stays.
     */
    private int loadColor(HashMap<String, String> colors, String colorName, int defaultValue) {
        int color = getColor(colors, colorName);
        return color != 0 ? color : defaultValue;
    }

    /**
     * Returns 0 when the entry is absent, empty or rejected by Color.parseColor. The parse error
     * is logged rather than thrown, so one bad entry does not stop the remaining colors from
     * loading.
     */
    private int getColor(HashMap<String, String> colors, String colorName) {
        String strValue = colors.get(colorName);
        int intValue = 0;
        if (!Strings.isNullOrEmpty(strValue)) {
            try {
                intValue = Color.parseColor(strValue);
            } catch (Exception ex) {
                Log.w(TAG, "Error occurred parsing color", ex);
            }
        }

        return intValue;
    }

    /**
     * On API 21 and above, the status and navigation bars take the dark primary color, and the
     * window and its decor view take the light primary color as background. Older versions skip
     * this. The support action bar is themed afterwards; a null action bar is ignored there.
     */
    public void apply(AppCompatActivity appCompatActivity) {
        if (appCompatActivity == null) {
            return;
        }

        // setStatusBarColor and setNavigationBarColor exist only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appCompatActivity.getWindow().setStatusBarColor(colorPrimaryDark);
            appCompatActivity.getWindow().setNavigationBarColor(colorPrimaryDark);
            appCompatActivity.getWindow().setBackgroundDrawable(new ColorDrawable(colorPrimaryLight));
            appCompatActivity.getWindow().getDecorView().setBackgroundColor(colorPrimaryLight);
        }

        apply(appCompatActivity.getSupportActionBar());
    }

    /**
     * When a themed action bar image is named, its bitmap is fetched asynchronously and set when
     * it arrives. Otherwise a colorPrimary background is set at once. If the image name resolves
     * to no URL, the method returns and the action bar keeps its current background, with no
     * fallback to a color.
     */
    public void apply(final ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }

        if (resActionbarBackground != null) {
            final Context context = actionBar.getThemedContext();
            // getBestAvailableResource chooses the URL to load for the resource found by name;
            // null means nothing usable.
            final String mirroredResourceURL = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(resActionbarBackground));
            if (mirroredResourceURL == null) {
                return;
            }

            ResourceLoader
                    .loadBitmap(context, mirroredResourceURL)
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception exception, Bitmap bitmap) {
                            // A failed load is logged and leaves the background untouched.
                            if (exception != null) {
                                Log.e(TAG, "Error loading stretched background resource", exception);
                                return;
                            }

                            if (bitmap == null) {
                                return;
                            }

                            // Catching Throwable means a scaling failure, including
                            // OutOfMemoryError, is logged instead of escaping the callback.
                            try {
                                // Resize to the precise size
                                float originWidth = bitmap.getWidth();
                                float originHeight = bitmap.getHeight();
                                float finalWidth = 60 * context.getResources().getDisplayMetrics().density;
                                // Scales so the bitmap's area equals a square with side
                                // finalWidth, keeping the aspect ratio. At density 2, finalWidth
                                // is 120; a 480x120 bitmap (area 57600) gets ratio sqrt(14400 /
                                // 57600) = 0.5 and becomes 240x60, whose area is 14400.
                                float ratio = (float) Math.sqrt(finalWidth * finalWidth / (originWidth * originHeight));
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (originWidth * ratio), (int) (originHeight * ratio), true);
                                // StretchedDrawable receives the scaled bitmap and the URL it came
                                // from.
                                actionBar.setBackgroundDrawable(new StretchedDrawable(bitmap, mirroredResourceURL));
                            } catch (Throwable e) {
                                Log.e(TAG, "Error loading action bar background resource", e);
                            }
                        }
                    });
        } else {
            try {
                // The fallback fill is colorPrimary, read from the shared instance.
                actionBar.setBackgroundDrawable(new ColorDrawable(Theme.getInstance().colorPrimary));
            } catch (Throwable e) {
                Log.e(TAG, "Error occurred applying action bar color", e);
            }
        }
    }

    public void apply(Fragment fragment) {

    }

    /**
     * A themed image name takes precedence. The card background then comes from the image, loaded
     * asynchronously, and colorCardviewBackground is not applied at all.
     */
    public void apply(CardView cardView) {
        if (cardView == null) {
            return;
        }

        if (resCardviewBackground != null) {
            loadStrechedBackgroundResource(cardView.getContext(), resCardviewBackground, cardView);
        } else {
            cardView.setCardBackgroundColor(colorCardviewBackground);
        }
    }

    /**
     * Floating buttons default to the accent color; applyPrimary uses the primary color instead.
     */
    public void apply(FloatingActionButton fab) {
        applyColor(fab, colorAccent);
    }

    public void applyPrimary(FloatingActionButton fab) {
        applyColor(fab, colorPrimary);
    }

    /**
     * The background tint and the ripple use the same color, so the press ripple matches the
     * button fill.
     */
    public void applyColor(FloatingActionButton fab, int color) {
        if (fab == null) {
            return;
        }
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
        fab.setRippleColor(color);
    }

    /**
     * Only the link color changes; the text color is left as it is.
     */
    public void apply(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.setLinkTextColor(colorAccent);
    }

    /**
     * Themes a confirmation layout through fixed view ids: the card, its text, a cancel button in
     * the error color and a confirm button in the confirm color. Any view the layout lacks is
     * skipped.
     */
    public void applyForModuleConfirmation(View root) {
        if (root == null) {
            return;
        }

        CardView cardView = (CardView) root.findViewById(R.id.card);
        if (cardView != null) {
            apply(cardView);
        }

        TextView textView = (TextView) root.findViewById(R.id.text);
        // No null check is needed here, since applyForCardviewText returns on null.
        applyForCardviewText(textView);

        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fab_cancel);
        if (fab != null) {
            applyColor(fab, colorError);
        }

        fab = (FloatingActionButton) root.findViewById(R.id.fab_confirm);
        if (fab != null) {
            applyColor(fab, colorConfirm);
        }
    }

    /**
     * Text and hint share the card text color so they read on the card background. An EditText
     * also has its background tinted to the same color.
     */
    public void applyForCardviewText(TextView textView) {
        if (textView == null) {
            return;
        }

        if (textView instanceof EditText) {
            try {
                // SRC_IN keeps the background's shape and replaces its color. A null background
                // throws here and is only logged, so the text colors below are still applied.
                textView.getBackground().setColorFilter(colorCardviewText, android.graphics.PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred theming EditText", e);
            }
        }
        textView.setTextColor(colorCardviewText);
        textView.setLinkTextColor(colorAccent);
        textView.setHintTextColor(colorCardviewText);
    }

    /**
     * Same approach as applyForCardviewText, but the background tint uses the accent color and the
     * text color is left unchanged.
     */
    public void apply(EditText editText) {
        if (editText == null) {
            return;
        }

        try {
            editText.getBackground().setColorFilter(colorAccent, android.graphics.PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming EditText", e);
        }
        editText.setLinkTextColor(colorAccent);
    }

    /**
     * applyPrimary and applyAccent swap roles: the text and hint take one color and links take the
     * other, so links stand out from the text.
     */
    public void applyPrimary(TextView textView) {
        if (textView == null) {
            return;
        }

        textView.setTextColor(colorPrimary);
        textView.setLinkTextColor(colorAccent);
        textView.setHintTextColor(colorPrimary);
    }

    public void applyAccent(TextView textView) {
        if (textView == null) {
            return;
        }

        textView.setTextColor(colorAccent);
        textView.setLinkTextColor(colorPrimary);
        textView.setHintTextColor(colorAccent);
    }

    /**
     * SRC_IN repaints every opaque pixel in colorPrimary and keeps transparency, turning the image
     * into a single-color silhouette.
     */
    public void applyTint(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
    }

    public void applyTint(Drawable drawable) {
        if (drawable == null) {
            return;
        }

        drawable.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Remaining time is drawn in the accent color and elapsed time in the primary color.
     */
    public void apply(CircleTimerView circleTimerView) {
        if (circleTimerView == null) {
            return;
        }

        circleTimerView.setRemainingColor(colorAccent);
        circleTimerView.setElapsedColor(colorPrimary);
    }

    /**
     * Default and remaining share the accent color; pressed shares the elapsed primary color.
     */
    public void apply(CountingTimerView countingTimerView) {
        if (countingTimerView == null) {
            return;
        }

        countingTimerView.setDefaultColor(colorAccent);
        countingTimerView.setRemainingColor(colorAccent);
        countingTimerView.setElapsedColor(colorPrimary);
        countingTimerView.setPressedColor(colorPrimary);
    }

    /**
     * The progress and indeterminate drawables are tinted in separate try blocks, so a failure on
     * one, such as a null drawable, does not skip the other.
     */
    public void apply(ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }

        try {
            progressBar.getProgressDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming ProgressBar", e);
        }
        try {
            progressBar.getIndeterminateDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming ProgressBar", e);
        }
    }

    /**
     * Same as apply(ProgressBar), with the accent color.
     */
    public void applyAccent(ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }

        try {
            progressBar.getProgressDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming ProgressBar", e);
        }
        try {
            progressBar.getIndeterminateDrawable().setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming ProgressBar", e);
        }
    }

    /**
     * Same as apply(ProgressBar), with the error color.
     */
    public void applyErrorColor(ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }

        try {
            progressBar.getProgressDrawable().setColorFilter(colorError, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming ProgressBar", e);
        }
        try {
            progressBar.getIndeterminateDrawable().setColorFilter(colorError, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming ProgressBar", e);
        }
    }

    public void apply(SeekBar seekBar) {
        if (seekBar == null) {
            return;
        }

        // getThumb exists only from API 16 (Jelly Bean). Older devices keep their default thumb,
        // while the track and indeterminate drawables are still tinted below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                seekBar.getThumb().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred theming SeekBar", e);
            }
        }
        try {
            seekBar.getProgressDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming SeekBar", e);
        }
        try {
            seekBar.getIndeterminateDrawable().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred theming SeekBar", e);
        }
    }

    /**
     * Pins and selector use the primary color; the line between them uses the lighter primary.
     */
    public void apply(RangeBar rangeBar) {
        if (rangeBar == null) {
            return;
        }

        rangeBar.setPinColor(colorPrimary);
        rangeBar.setConnectingLineColor(colorPrimaryLight);
        rangeBar.setSelectorColor(colorPrimary);
    }

    /**
     * API 21 and above tint through setProgressTintList. Older versions cast the progress drawable
     * to LayerDrawable and tint its third layer (index 2). In the stock rating drawable, ordered
     * background, secondary progress, progress, that layer holds the filled stars. A drawable of
     * another shape fails the cast or the index, and the error is logged.
     */
    public void apply(RatingBar ratingBar) {
        if (ratingBar == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ratingBar.setProgressTintList(ColorStateList.valueOf(colorAccent));
            } catch (Exception e) {
                Log.e(TAG, "Error occurred theming RatingBar", e);
            }
        } else {
            try {
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred theming RatingBar", e);
            }
        }
    }

    public void apply(CheckBox checkBox) {
        if (checkBox == null) {
            return;
        }

        // CompoundButtonCompat applies the tint across API levels. A single-color list gives every
        // state the same color.
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(colorAccent));
    }

    public void apply(Button button) {
        if (button == null) {
            return;
        }

        button.setTextColor(colorAccent);
    }

    /**
     * The normal state shows colorPrimary; pressed, selected, focused and checked all show
     * colorPrimaryDark. Each call builds new ColorDrawable instances, so each view gets its own
     * background.
     */
    public void applyOnBackground(View view) {
        if (view == null) {
            return;
        }

        StateListDrawable states = new StateDrawableBuilder()
                .setNormalDrawable(new ColorDrawable(colorPrimary))
                .setPressedDrawable(new ColorDrawable(colorPrimaryDark))
                .setSelectedDrawable(new ColorDrawable(colorPrimaryDark))
                .setFocusedDrawable(new ColorDrawable(colorPrimaryDark))
                .setCheckedDrawable(new ColorDrawable(colorPrimaryDark))
                .build();
        // setBackground exists from API 16. Older versions use the deprecated
        // setBackgroundDrawable, which sets the same background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(states);
        } else {
            view.setBackgroundDrawable(states);
        }
    }

    /**
     * Same state scheme as applyOnBackground, with the accent color and its dark variant.
     */
    public void applyAccentOnBackground(View view) {
        if (view == null) {
            return;
        }

        StateListDrawable states = new StateDrawableBuilder()
                .setNormalDrawable(new ColorDrawable(colorAccent))
                .setPressedDrawable(new ColorDrawable(colorAccentDark))
                .setSelectedDrawable(new ColorDrawable(colorAccentDark))
                .setFocusedDrawable(new ColorDrawable(colorAccentDark))
                .setCheckedDrawable(new ColorDrawable(colorAccentDark))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(states);
        } else {
            view.setBackgroundDrawable(states);
        }
    }

    /**
     * The checked state shows the dark color, so on and off are told apart by background.
     */
    public void apply(ToggleButton button) {
        if (button == null) {
            return;
        }

        StateListDrawable states = new StateDrawableBuilder()
                .setNormalDrawable(new ColorDrawable(colorPrimary))
                .setPressedDrawable(new ColorDrawable(colorPrimaryDark))
                .setSelectedDrawable(new ColorDrawable(colorPrimaryDark))
                .setFocusedDrawable(new ColorDrawable(colorPrimaryDark))
                .setCheckedDrawable(new ColorDrawable(colorPrimaryDark))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(states);
        } else {
            button.setBackgroundDrawable(states);
        }
    }

    public void applyCheckStates(View view) {
        if (view == null) {
            return;
        }

        StateListDrawable states = new StateDrawableBuilder()
                .setNormalDrawable(new ColorDrawable(colorPrimary))
                .setPressedDrawable(new ColorDrawable(colorPrimaryDark))
                .setSelectedDrawable(new ColorDrawable(colorPrimaryDark))
                .setFocusedDrawable(new ColorDrawable(colorPrimaryDark))
                .setCheckedDrawable(new ColorDrawable(colorPrimaryDark))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(states);
        } else {
            view.setBackgroundDrawable(states);
        }
    }

    /**
     * Divider, text and selected text all take the primary color.
     */
    public void apply(NumberPicker picker) {
        if (picker == null) {
            return;
        }

        picker.setDividerColor(colorPrimary);
        picker.setTextColor(colorPrimary);
        picker.setSelectedTextColor(colorPrimary);
    }

    /**
     * Single-state sets used by applyStatesTints. EMPTY_STATE_SET matches any state, so it must be
     * the last entry of a ColorStateList, which uses the first entry that matches.
     */
    private static final int[] PRESSED_STATE_SET = {
            android.R.attr.state_pressed
    };

    private static final int[] FOCUSED_STATE_SET = {
            android.R.attr.state_focused
    };

    private static final int[] EMPTY_STATE_SET = {
    };

    /**
     * Sets a background tint list on the view. Below API 21 the list has three entries: pressed
     * and focused get the color with the theme highlight laid over it, and every other state gets
     * the plain color. From API 21 on there is one entry, and the plain color covers all states.
     * On API 19 this yields states {pressed, focused, {}} with colors {hl, hl, color}.
     */
    public void applyStatesTints(Context context, View view, @ColorInt int color) {
        if (view == null) {
            return;
        }

        // The arrays are sized to exactly the entries filled below; i tracks the next free slot,
        // so the catch-all entry always lands last.
        int[][] states = new int[Build.VERSION.SDK_INT < 21 ? 3 : 1][];
        int[] colors = new int[states.length];
        int i = 0;
        if (Build.VERSION.SDK_INT < 21) {
            final int hl = getHighlightedColor(context, color);
            states[i] = PRESSED_STATE_SET;
            colors[i] = hl;
            i++;
            states[i] = FOCUSED_STATE_SET;
            colors[i] = hl;
            i++;
        }
        states[i] = EMPTY_STATE_SET;
        colors[i] = color;
        ViewCompat.setBackgroundTintList(view, new ColorStateList(states, colors));
    }

    public static void loadPictureResource(Context context, String name, ImageView imageView) {
        // Passes 0 as the fallback, meaning no fallback image.
        loadPictureResource(context, name, 0, imageView);
    }

    /**
     * If the named resource exists, ResourceLoader loads it into the view. Otherwise
     * defaultResource is shown, unless it is 0, in which case the view keeps its current image.
     */
    public static void loadPictureResource(Context context, String name, int defaultResource, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        Resource resource = DataProvider.getResource(name);
        if (resource != null) {
            ResourceLoader.loadPictureResource(context, resource, imageView);
        } else if (defaultResource != 0) {
            imageView.setImageResource(defaultResource);
        }
    }

    /**
     * Asynchronously loads the named image, scales it as apply(ActionBar) does and sets it as a
     * StretchedDrawable background. Nothing happens when the view is null or the name resolves to
     * no URL. Load and scaling errors are logged and leave the background as it was.
     */
    public static void loadStrechedBackgroundResource(final Context context, String name, final View view) {
        if (view == null) {
            return;
        }

        final String mirroredResourceURL = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(name));
        if (mirroredResourceURL == null) {
            return;
        }

        ResourceLoader
                .loadBitmap(context, mirroredResourceURL)
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception exception, Bitmap bitmap) {
                        if (exception != null) {
                            Log.e(TAG, "Error loading stretched background resource", exception);
                            return;
                        }

                        if (bitmap == null) {
                            return;
                        }

                        try {
                            // Resize to the precise size
                            float originWidth = bitmap.getWidth();
                            float originHeight = bitmap.getHeight();
                            float finalWidth = 60 * context.getResources().getDisplayMetrics().density;
                            // Same area-preserving scale as in apply(ActionBar): the result's area
                            // is finalWidth squared.
                            float ratio = (float) Math.sqrt(finalWidth * finalWidth / (originWidth * originHeight));
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (originWidth * ratio), (int) (originHeight * ratio), true);
                            view.setBackground(new StretchedDrawable(bitmap, mirroredResourceURL));
                        } catch (Exception e) {
                            Log.e(TAG, "Error loading stretched background resource", e);
                        }
                    }
                });
    }

    /**
     * Builds a state drawable for imageView from two downloaded images: the normal image for the
     * idle state, and the pressed image for the pressed, selected, focused and checked states.
     * Both downloads fill one builder, and each completion rebuilds and sets the image. The first
     * to finish shows only its own state; the second produces the full set. A null name skips that
     * half.
     */
    public static void loadPictureStates(final Context context, String normalResourceName, String pressedResourceName, final ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // Final so both callbacks can share and add to the same builder.
        final StateDrawableBuilder sdb = new StateDrawableBuilder();
        if (normalResourceName != null) {
            try {
                Resource resource = DataProvider.getResource(normalResourceName);
                final String url = ResourceLoader.getBestAvailableResource(context, resource);
                if (url != null) {
                    ResourceLoader.downloadFile(context, url).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // Only a non-null file is used; a download that yields no file leaves
                            // the builder and the view unchanged.
                            if (file != null) {
                                // The image is decoded from the downloaded file's absolute path.
                                Drawable drawable = new BitmapDrawable(context.getResources(), file.getAbsolutePath());
                                sdb.setNormalDrawable(drawable);
                                imageView.setImageDrawable(sdb.build());
                            }
                        }
                    });
                }
            } catch (Throwable e) {
                // This catch covers only the synchronous lookup and the start of the download;
                // errors inside the callback are not caught here.
                Log.e(TAG, "Error while loading menu icon", e);
            }
        }

        if (pressedResourceName != null) {
            try {
                Resource resource = DataProvider.getResource(pressedResourceName);
                String url = ResourceLoader.getBestAvailableResource(context, resource);
                if (url != null) {
                    ResourceLoader.downloadFile(context, url).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (file != null) {
                                Drawable drawable = new BitmapDrawable(context.getResources(), file.getAbsolutePath());
                                // One pressed image serves four states, so pressed, selected,
                                // focused and checked look the same.
                                sdb.setPressedDrawable(drawable);
                                sdb.setSelectedDrawable(drawable);
                                sdb.setFocusedDrawable(drawable);
                                sdb.setCheckedDrawable(drawable);
                                imageView.setImageDrawable(sdb.build());
                            }
                        }
                    });
                }
            } catch (Throwable e) {
                Log.e(TAG, "Error while loading menu icon", e);
            }
        }
    }

    /**
     * Lays the theme's colorControlNormal over the given color. compositeColors takes the
     * foreground first: a translucent theme color tints the given color, and an opaque one
     * replaces it.
     */
    @ColorInt
    private static int getNormalColor(Context context, @ColorInt int color) {
        final int baseColor = getThemeAttrColor(context, R.attr.colorControlNormal);
        return ColorUtils.compositeColors(baseColor, color);
    }

    /**
     * Same compositing with colorControlHighlight; this is the pressed and focused color that
     * applyStatesTints uses below API 21.
     */
    @ColorInt
    private static int getHighlightedColor(Context context, @ColorInt int color) {
        final int baseColor = getThemeAttrColor(context, R.attr.colorControlHighlight);
        return ColorUtils.compositeColors(baseColor, color);
    }

    /**
     * Same compositing with colorControlActivated.
     */
    @ColorInt
    private static int getActivatedColor(Context context, @ColorInt int color) {
        final int baseColor = getThemeAttrColor(context, R.attr.colorControlActivated);
        return ColorUtils.compositeColors(baseColor, color);
    }

    /**
     * Retrieve a color from the current {@link android.content.res.Resources.Theme}.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @ColorInt
    private static int getThemeAttrColor(Context context, int attr) {
        // Resolves one attribute against the context's theme. getColor returns 0 when the
        // attribute is unset, and a fully transparent foreground leaves the composited color
        // unchanged. recycle runs in finally, so the TypedArray is released even when getColor
        // throws.
        final TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
