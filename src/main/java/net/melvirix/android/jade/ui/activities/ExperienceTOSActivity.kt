/*
 * Shows a terms-of-service screen built from a TermsOfService and a banner Resource passed as
 * intent extras: one themed CheckBox per tos checkbox, a button that opens the full text in a
 * dialog, and a continue FAB. Each CheckBox carries its TosCheckbox as its view tag, so
 * updateContinueButton and handleResults read required and optional state straight from the
 * container's children. Any check change re-runs updateContinueButton, which shows the FAB only
 * when every mandatory box is ticked. Pressing the FAB sets RESULT_OK with the keys of all ticked
 * boxes under EXTRA_CHECKBOXES and finishes.
 */
package net.melvirix.android.jade.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.jvm.JvmStatic
import net.melvirix.android.jade.R
import net.melvirix.android.jade.models.Resource
import net.melvirix.android.jade.models.TermsOfService
import net.melvirix.android.jade.models.TosCheckbox
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader
import net.melvirix.android.jade.ui.Theme
import net.melvirix.android.jade.util.MarkdownUtils

class ExperienceTOSActivity : BaseActivity() {

    private var tos: TermsOfService? = null
    private var banner: Resource? = null

    private var checkboxesContainer: LinearLayout? = null
    private var ivBanner: ImageView? = null
    private var fabContinue: FloatingActionButton? = null

    /**
     * Shared by every generated CheckBox, so any tick or untick re-evaluates whether continuing is
     * allowed.
     */
    private val checkboxListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
            updateContinueButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_experience_tos)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.show()

        ivBanner = findViewById(R.id.banner)
        checkboxesContainer = findViewById(R.id.checkboxes_container)
        fabContinue = findViewById<FloatingActionButton>(R.id.fab_continue)

        findViewById<View>(R.id.btn_read_tos).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showTOSDialog()
            }
        })

        fabContinue?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // handleResults sets the result itself; the activity closes only when it reports
                // that every mandatory box is ticked, otherwise the screen stays open.
                if(handleResults()) {
                    finish()
                }
            }
        })

        val intent = intent
        tos = intent.getParcelableExtra(EXTRA_TOS)
        banner = intent.getParcelableExtra(EXTRA_BANNER)

        ResourceLoader.loadPictureResource(this, banner, ivBanner, R.mipmap.ic_launcher)

        val currentExperience = DataProvider.getCurrentExperience()
        // The theme is set up here only when the current experience supplies a theme and the Theme
        // singleton has not yet loaded both colors and resources; otherwise the already loaded
        // state is reused.
        if ((currentExperience?.theme != null) && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this)
            Theme.getInstance().loadColors(currentExperience?.theme?.colors)
            Theme.getInstance().loadRes(currentExperience?.theme?.assets)
        }

        // Order matters: the checkboxes must exist before updateContinueButton reads them, or the
        // FAB would be shown as if nothing were required.
        loadCheckBoxes()

        updateContinueButton()

        applyTheme()
    }

    override fun applyTheme() {
        with(Theme.getInstance()) {
            apply(this@ExperienceTOSActivity)
            apply(fabContinue)
        }
    }

    private fun loadCheckBoxes() {
        // Cleared first so a repeated call does not duplicate rows; with null or empty checkboxes
        // the container stays empty, which updateContinueButton treats as all requirements met.
        checkboxesContainer?.removeAllViews()
        if (tos?.checkboxes.isNullOrEmpty()) {
            return
        }

        val theme = Theme.getInstance()
        // One LayoutParams instance with small_margin on all sides is shared by every CheckBox.
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val margin = resources.getDimension(R.dimen.small_margin).toInt()
        lp.setMargins(margin, margin, margin, margin)
        tos?.checkboxes?.forEach {
            val checkbox = CheckBox(this)
            // The TosCheckbox is stored as the tag; updateContinueButton and handleResults
            // destructure it back to get the key and the optional flag.
            checkbox.tag = it
            checkbox.layoutParams = lp

            TextViewCompat.setTextAppearance(checkbox, android.R.style.TextAppearance_Medium)
            checkbox.text = it.label
            checkbox.setOnCheckedChangeListener(checkboxListener)
            checkbox.setPadding(margin, 0, margin, 0)

            theme.apply(checkbox)
            checkboxesContainer?.addView(checkbox)
        }
    }

    private fun updateContinueButton() {
        var allGood = true
        // A null container counts as zero children, so the loop is skipped and continuing is
        // allowed.
        for (i in 0 until (checkboxesContainer?.childCount ?: 0)) {
            val checkbox = checkboxesContainer?.getChildAt(i) as CheckBox
            // The third component is the optional flag. E.g. boxes (checked, required) and
            // (unchecked, optional) leave allGood true; an unchecked required box stops the loop
            // at once.
            val (_, _, optional) = checkbox.tag as TosCheckbox
            if (!checkbox.isChecked && !optional) {
                allGood = false
                break
            }
        }
        if (allGood) {
            // isEnabled follows visibility, so the FAB is disabled whenever it is hidden.
            fabContinue?.isEnabled = true
            fabContinue?.show()
        } else {
            fabContinue?.isEnabled = false
            fabContinue?.hide()
        }
    }

    private fun handleResults(): Boolean {
        // Keys are collected in container order, which matches the order of tos.checkboxes.
        val result = ArrayList<String>()
        var allMandatoryCompleted = true
        for (i in 0 until (checkboxesContainer?.childCount ?: 0)) {
            val checkbox = checkboxesContainer?.getChildAt(i) as CheckBox
            val (key, _, optional) = checkbox.tag as TosCheckbox
            if(checkbox.isChecked) {
                result.add(key)
            } else {
                if(!optional) {
                    allMandatoryCompleted = false
                    // Stops at the first unchecked mandatory box; the partial key list is then
                    // dropped and no result is set.
                    break
                }
            }
        }

        if(allMandatoryCompleted) {
            val intent = Intent()
            // Stored as a string ArrayList extra; optional boxes left unticked simply do not
            // appear in it.
            intent.putExtra(EXTRA_CHECKBOXES, result)
            setResult(Activity.RESULT_OK, intent)
        }

        return allMandatoryCompleted
    }

    private fun showTOSDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.tos_dialog_title)
                .setMessage(MarkdownUtils.parseMarkdownToSpan(tos?.text))
                .setNegativeButton(R.string.close, null)
                .setCancelable(true)
                .show()
    }

    companion object {
        const val EXTRA_TOS = "text"
        private val TAG = ExperienceTOSActivity::class.java.simpleName
        const val EXTRA_CHECKBOXES = "checkboxes"
        const val EXTRA_BANNER = "banner"

        /**
         * The extras use the keys that onCreate reads back; tos and banner travel as Parcelables
         * and may be null.
         */
        @JvmStatic
        fun getLaunchIntent(context: Context?, tos: TermsOfService?, banner: Resource?): Intent {
            val intent = Intent(context, ExperienceTOSActivity::class.java)
            intent.putExtra(EXTRA_TOS, tos)
            intent.putExtra(EXTRA_BANNER, banner)
            return intent
        }

        fun launch(activity: Activity, animate: Boolean, tos: TermsOfService?, banner: Resource?) {
            val context: Context = activity
            val intent = getLaunchIntent(context, tos, banner)
            // With animate true the launch uses a scene transition built from the calling
            // activity, otherwise a plain startActivity; neither branch starts for a result.
            if (animate) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
                ActivityCompat.startActivity(context, intent, options.toBundle())
            } else {
                activity.startActivity(intent)
            }
        }
    }
}
