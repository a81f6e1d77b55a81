/*
 * Wraps a freshly inflated new_login screen. It exposes the username and password inputs, the
 * login button, the remember-me switch and its label, and the language, location and
 * reset-password entries. It also exposes the welcome, title and version texts, a separator and a
 * progress indicator. Only inflate builds an instance. The result has no parent, so the caller
 * sets the root as its content view or adds it to a container.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.shared.views.TranslatableTextView

/** View binding of layout new_login. */
class NewLoginBinding private constructor(private val rootView: View) : ViewBinding {
    val edtUsername: EdfInputWithoutLabel = rootView.findViewById(R.id.edtUsername)
    val edtPassword: EdfInputWithoutLabel = rootView.findViewById(R.id.edtPassword)
    val btnLogin: Button = rootView.findViewById(R.id.btnLogin)
    val tvLanguageName: AppCompatTextView = rootView.findViewById(R.id.tvLanguageName)
    val btnChangeLanguage: LinearLayout = rootView.findViewById(R.id.btnChangeLanguage)
    val tvRememberMe: AppCompatTextView = rootView.findViewById(R.id.tvRememberMe)
    val chkRememberMe: SwitchCompat = rootView.findViewById(R.id.chkRememberMe)
    /**
     * Declared as a text view; whatever click handling makes it act as a button is set up by the
     * caller.
     */
    val btnChangeLocation: AppCompatTextView = rootView.findViewById(R.id.btnChangeLocation)
    val btnGoResetPassword: TranslatableTextView = rootView.findViewById(R.id.btnGoResetPassword)
    val tvWelcome: TextView = rootView.findViewById(R.id.tvWelcome)
    val tvLoginTitle: TextView = rootView.findViewById(R.id.tvLoginTitle)
    val tvVersion: TextView = rootView.findViewById(R.id.tvVersion)
    val viewSeparator: View = rootView.findViewById(R.id.viewSeparator)
    /**
     * Typed as a plain View, so callers can change its visibility but not its progress.
     */
    val progressBar: View = rootView.findViewById(R.id.progressBar)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * No parent is given, so the root's layout_ attributes are not turned into layout params
         * until the view is added somewhere.
         */
        fun inflate(inflater: LayoutInflater): NewLoginBinding =
            NewLoginBinding(inflater.inflate(R.layout.new_login, null, false))
    }
}
