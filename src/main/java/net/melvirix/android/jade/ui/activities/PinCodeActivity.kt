/*
 * Gates a flow behind a PIN: the expected code arrives in EXTRA_PIN_CODE and the screen finishes
 * with RESULT_OK only once the same string is typed on its digit keypad. Digit and backspace
 * clicks feed a CodeView whose length is set to the PIN's length, and the CodeView reports back
 * through codeListener, which reveals the validate button and, with autoValidate on, checks the
 * code as soon as it is complete. A wrong code vibrates, shakes and clears the view. A missing or
 * empty PIN finishes at once with RESULT_OK, and EXTRA_CAN_GO_BACK set to false swallows the back
 * key.
 */
package net.melvirix.android.jade.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.JvmStatic
import net.melvirix.android.jade.R
import net.melvirix.android.jade.ui.widgets.CodeView

class PinCodeActivity : BaseActivity() {

    private var pinCode: String? = null

    /**
     * canGoBack comes from the intent; autoValidate is not changed anywhere here, so a completed
     * code always triggers checkPin.
     */
    private var canGoBack = true
    private var autoValidate = true

    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pin_code)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        if (intent != null) {
            if (intent.hasExtra(EXTRA_PIN_CODE)) {
                pinCode = intent.getStringExtra(EXTRA_PIN_CODE)
            }
            if (intent.hasExtra(EXTRA_CAN_GO_BACK)) {
                canGoBack = intent.getBooleanExtra(EXTRA_CAN_GO_BACK, true)
            }
        }

        // orEmpty makes a null PIN count as empty too; the early return skips all keypad wiring.
        if (pinCode.orEmpty().isEmpty()) {
            // We have nothing to do. Set result OK and exit
            setResult(Activity.RESULT_OK)
            finish()
            return
        }

        // Each digit key passes its own fixed character to onPinKeyClick; the button labels in the
        // layout are not read.
        findViewById<TextView>(R.id.btn_0).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("0")
            }
        })
        findViewById<TextView>(R.id.btn_1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("1")
            }
        })
        findViewById<TextView>(R.id.btn_2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("2")
            }
        })
        findViewById<TextView>(R.id.btn_3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("3")
            }
        })
        findViewById<TextView>(R.id.btn_4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("4")
            }
        })
        findViewById<TextView>(R.id.btn_5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("5")
            }
        })
        findViewById<TextView>(R.id.btn_6).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("6")
            }
        })
        findViewById<TextView>(R.id.btn_7).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("7")
            }
        })
        findViewById<TextView>(R.id.btn_8).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("8")
            }
        })
        findViewById<TextView>(R.id.btn_9).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPinKeyClick("9")
            }
        })
        findViewById<ImageView>(R.id.btn_backspace).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackspaceClick()
            }
        })
        // A long press clears the whole code while a short press removes one digit; returning true
        // consumes the event so no click follows.
        findViewById<ImageView>(R.id.btn_backspace).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                onBackspaceLongClick()
                return true
            }
        })
        findViewById<ImageView>(R.id.btn_validate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onValidateClick()
            }
        })
        findViewById<CodeView>(R.id.code_view).setListener(codeListener)

        // The code length follows the PIN, e.g. 4 for a four-character PIN, so a full entry can
        // equal it.
        findViewById<CodeView>(R.id.code_view).setCodeLength(pinCode.orEmpty().length)
    }

    private fun onPinKeyClick(key: String) {
        // input returns the new code length, which decides whether backspace is shown.
        val length = findViewById<CodeView>(R.id.code_view).input(key)
        updateBackspaceButton(length)
    }

    private fun onBackspaceClick() {
        val length = findViewById<CodeView>(R.id.code_view).delete()
        updateBackspaceButton(length)
    }

    private fun onBackspaceLongClick() {
        findViewById<CodeView>(R.id.code_view).clearCode()
        // The length is known to be zero after clearing, so nothing is read back from the view.
        updateBackspaceButton(0)
    }

    private fun onValidateClick() {
        // Manual validation path for when the code is not checked automatically; it compares
        // whatever is currently entered.
        checkPin(findViewById<CodeView>(R.id.code_view).code)
    }

    private fun updateBackspaceButton(codeLength: Int) {
        // INVISIBLE rather than GONE keeps the button's space, so the keypad layout does not shift
        // when the code empties.
        if (codeLength > 0) {
            findViewById<ImageView>(R.id.btn_backspace).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.btn_backspace).visibility = View.INVISIBLE
        }
    }

    private fun checkPin(code: String?) {
        // Plain string equality with the PIN from the intent; a null code cannot match, since
        // pinCode is non-empty by this point.
        if (code == pinCode) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            onError()
        }
    }

    private fun onError() {
        // API 26 and up use a one-shot VibrationEffect; older versions call the duration-only
        // vibrate. Both last ERROR_VIBRATION_DURATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(ERROR_VIBRATION_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(ERROR_VIBRATION_DURATION)
        }

        val shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.pin_error_shake)
        findViewById<CodeView>(R.id.code_view).startAnimation(shakeAnimation)
        // The code is cleared right after the shake starts, so the user retypes from scratch.
        findViewById<CodeView>(R.id.code_view).clearCode()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming KEYCODE_BACK when canGoBack is false keeps the user from leaving by the back
        // key; every other key goes to the superclass.
        if(!canGoBack && keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Declared as a property, so it is initialized at construction, before onCreate passes it to
     * setListener.
     */
    private val codeListener = object : CodeView.CodeListener {
        override fun onCodeCompleted(code: String) {
            findViewById<ImageView>(R.id.btn_validate).visibility = View.VISIBLE
            if (autoValidate) {
                checkPin(code)
            }
        }

        // Hides validate again whenever the code drops below full length and keeps backspace
        // visibility in step.
        override fun onCodeNotCompleted(code: String) {
            findViewById<ImageView>(R.id.btn_validate).visibility = View.INVISIBLE
            updateBackspaceButton(code.length)
        }
    }

    companion object {
        const val EXTRA_PIN_CODE = "pin_code"
        const val EXTRA_CAN_GO_BACK = "can_go_back"

        /**
         * Milliseconds, the unit both vibrate paths take.
         */
        private const val ERROR_VIBRATION_DURATION = 400L

        /**
         * JvmOverloads gives Java callers a two-argument form in which canGoBack defaults to true.
         */
        @JvmOverloads
        @JvmStatic
        fun getLaunchIntent(context: Context, pinCode: String, canGoBack: Boolean = true): Intent {
            val intent = Intent(context, PinCodeActivity::class.java)
            intent.putExtra(EXTRA_PIN_CODE, pinCode)
            intent.putExtra(EXTRA_CAN_GO_BACK, canGoBack)
            return intent
        }
    }
}
