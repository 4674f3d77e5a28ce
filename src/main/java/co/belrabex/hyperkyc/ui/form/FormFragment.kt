/*
 * Renders a workflow module's form screen in one of two modes, chosen by the module type argument.
 * One is a fixed two-button question screen whose texts come from a config map. The other is a
 * dynamic form built from serialized sections of components. In the dynamic mode each component is
 * wrapped in a CompView subclass that inflates its view, applies its enabled and visible state,
 * runs its own update and adds itself to the content layout. Every non-null value change is
 * written to the shared MainVM form data under "<componentId>.value", validated, and its result
 * stored under "<componentId>.isValid". Component handlers can set the module's next step and move
 * the flow forward, or re-run the update of listed components through the compViews list shared by
 * every component.
 */
package co.belrabex.hyperkyc.ui.form

import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import androidx.core.text.parseAsHtml
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.core.eval
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component
import co.belrabex.hyperkyc.databinding.HkFragmentFormBinding
import co.belrabex.hyperkyc.ui.custom.delegates.viewBinding
import co.belrabex.hyperkyc.ui.viewmodels.MainVM
import co.belrabex.hyperkyc.utils.extensions.Margin
import co.belrabex.hyperkyc.utils.extensions.addMargin
import co.belrabex.hyperkyc.utils.extensions.asColorStateList
import co.belrabex.hyperkyc.utils.extensions.dp
import co.belrabex.hyperkyc.utils.extensions.isValidHexColor
import co.belrabex.hyperkyc.utils.extensions.log
import co.belrabex.hyperkyc.utils.extensions.logD
import co.belrabex.hyperkyc.utils.extensions.logI
import co.belrabex.hyperkyc.utils.extensions.logW
import co.belrabex.hyperkyc.utils.extensions.nullIfBlank
import co.belrabex.hyperkyc.utils.extensions.resName
import co.belrabex.hypersnapsdk.model.UIColors
import co.belrabex.hypersnapsdk.model.UIConfig
import co.belrabex.hypersnapsdk.model.UIFont
import co.belrabex.hypersnapsdk.model.UIFontWeight
import co.belrabex.hypersnapsdk.utils.HyperSnapUIConfigUtil
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Reads all of its inputs from the fragment arguments and MainVM, and builds its whole UI from
 * onViewCreated.
 */
internal class FormFragment : Fragment(R.layout.hk_fragment_form) {

    /**
     * Shared with the activity, so form data written here is visible to the rest of the flow.
     */
    internal val mainVM by activityViewModels<MainVM>()
    private val binding: HkFragmentFormBinding by viewBinding(HkFragmentFormBinding::bind)

    /**
     * Precondition: the arguments must hold the module id, type and subtype strings; the non-null
     * assertions throw on first access if any is missing.
     */
    private val moduleId by lazy { arguments?.getString(ARG_MODULE_ID)!! }
    private val moduleType by lazy { arguments?.getString(ARG_TYPE)!! }
    private val subType by lazy { arguments?.getString(ARG_SUBTYPE)!! }

    //only for dynamic form
    private var compViews: List<CompView<*, *>> = emptyList()

    //only for legacy form
    @Suppress("UNCHECKED_CAST")
    private val textConfigs by lazy {
        (arguments?.get(ARG_KEY_TEXT_CONFIGS) as? Map<String, String>)?.toMap()!!
    }

    /**
     * Base for every dynamic component; the call order is render, which runs inflate, then
     * updateView, which runs update, then addToParent. A reload through processHandler runs only
     * updateView, so update must be safe to call again on the same view. ValueType is the Kotlin
     * type held in value, and it is stored as a string in the form data.
     */
    abstract inner class CompView<out ViewType : View, ValueType : Any>(
        open val parent: LinearLayout,
        open val component: Component,
    ) {
        /**
         * Builds the bare view without attaching it; render adds it to the parent afterwards.
         */
        abstract fun inflate(): ViewType

        /**
         * Binds the component config to the already inflated view; called on first render and
         * again on every reload.
         */
        abstract fun update()

        /**
         * Called from validate when the value turns valid, and from focus listeners when
         * errorMessage is set; the default shows nothing.
         */
        open fun updateError() {}

        lateinit var view: @UnsafeVariance ViewType

        /**
         * A non-null assignment runs onChange before the backing field is stored, so handlers
         * fired from it still read the previous value through this property. A null assignment is
         * stored silently and writes no form data and runs no validation. Each update() assigns
         * its initial value here.
         */
        var value: ValueType? = null
            set(value) {
                value?.let {
                    onChange(it)
                }
                field = value
            }

        /**
         * Set by validate to the message of the failing rule or the blank message, and null when
         * the check passes.
         */
        var errorMessage: String? = null

        var children: List<CompView<*, *>>? = null

        /**
         * Assigning writes "yes" or "no" under KEY_IS_VALID through updateIsValid, without
         * validating again.
         */
        var isValid: Boolean = false
            set(value) {
                updateIsValid(value)
                field = value
            }

        /**
         * Writes the value first, so an onChange handler that reloads other components sees the
         * new form data when their expressions are injected.
         */
        private fun onChange(v: ValueType) {
            updateData(v)
            component.onChange?.let {
                processHandler(it)
            }
        }

        /**
         * A Boolean becomes "yes" or "no", any other value its toString(). The result is stored
         * under "<id>.<key>". For example, id "name" with value "Ann" writes {"name.value":
         * "Ann"}, and when validate is true the same string is then checked.
         */
        private fun <T : Any> updateData(v: T, key: String = KEY_VALUE, validate: Boolean = true) {
            log("updateData() called for: componentId = [${component.id}], value = [$v], key = [$key]")

            val str = if (v is Boolean) (if (v) "yes" else "no") else v.toString()
            mainVM.updateFormData(moduleId, mapOf("${component.id}.$key" to str))

            if (validate) {
                validate(str)
            }
        }

        /**
         * Passes validate = false, so recording validity does not start another validation.
         */
        private fun updateIsValid(it: Boolean) {
            updateData(it, key = KEY_IS_VALID, false)
        }

        /**
         * The tag set here is what createComponents looks up with findViewWithTag to skip
         * components already on screen. The margin is applied after the view is added to the
         * parent.
         */
        private fun addToParent(
            parent: LinearLayout,
            view: View,
            margin: Margin? = null
        ) {
            log("addToParent() called with: margin = [$margin]  for ${component.id}(${component.type})")
            view.tag = this.component.id
            parent.addView(view)
            view.addMargin(margin)
        }

        /**
         * The early return covers a reload aimed at a component that is registered in compViews
         * but not yet rendered. The enabled and visible flags are evaluated again on each call, so
         * expressions in them follow the current variables.
         */
        private fun updateView() {
            if (!this::view.isInitialized) {
                logW("view is not initialised")
                return
            }
            log("updateView() called for ${component.id}(${component.type})")
            this@CompView.view.apply {
                isEnabled = component.enabled.asBoolean(true)
                visibility = if (component.visible.asBoolean(true)) View.VISIBLE else View.GONE
            }

            update()
        }

        /**
         * updateView runs before the view is attached, so the initial value written by update, and
         * any handler it fires, happen before the view is in the layout. Each component gets a top
         * margin of 24dp.
         */
        fun render() {
            log("render() called for ${component.id}(${component.type})")
            view = inflate()
            updateView()
            addToParent(
                parent, view, Margin(
                    top = 24.dp
                )
            )
        }

        /**
         * Either part can run alone or both can run together. A nextStep is stored on the module
         * whose id matches this fragment's module, then the flow is moved forward. A non-empty
         * reloadComponents re-runs updateView for every registered component whose id is listed,
         * in any section.
         */
        internal fun processHandler(handler: Component.Handler) {
            log(
                "processHandler() called with: handler = [$handler] for ${component.id}(${component.type})"
            )
            handler.nextStep?.let {
                mainVM.hyperKycConfig.workflowConfig.modules?.find { it.id == moduleId }
                    ?.setNext(handler.nextStep)
                mainVM.flowForward()
            }

            handler.reloadComponents?.takeIf { it.isNotEmpty() }?.let {
                compViews.filter { handler.reloadComponents.contains(it.component.id) }
                    .forEach { it.updateView() }
            }
        }

        /**
         * With a validation list, all() stops at the first failing rule and errorMessage is
         * rewritten for every rule checked. So errorMessage ends up as the message of the first
         * failure, or null if all pass. An empty list passes without the required check. Without a
         * list, a required field fails on blank input. For example, a required text with "" gets
         * "This field cannot be blank" and false. A non-required field passes and its errorMessage
         * stays as it was.
         */
        private fun validate(str: String): Boolean {
            log("validate() called for $str for ${component.id}(${component.type})")

            val required = component.required.asBoolean(true)
            val isValid = component.validation?.all {

                // Each rule destructures into a type, an expression or pattern, and an optional
                // error message.
                val (type, value, errMsg) = it

                // "regex" uses matches(), so the whole string must match, not just a part of it.
                // "rule" injects variables with parentheses and evaluates the result.
                val isValid = when (type) {
                    "regex" -> value.toPattern().matcher(str).matches()
                    "rule" -> eval(value.injectFromVariables(true))
                    else -> TODO("invalid validation type: $type")
                }

                log("validate: showError valid: $isValid,  errorMsg: $errMsg")

                errorMessage = if (!isValid && errMsg != null) {
                    errMsg.injectFromVariables()
                } else null

                isValid
            } ?: if (required) {
                // An unchecked checkbox ("no") counts as blank.
                ((str.isNotBlank() && !(this is Checkbox && str == "no")).apply {
                    errorMessage = if (this) null else "This field cannot be blank"
                })
            } else true

            // A valid result clears the shown error right away, while an invalid one is only shown
            // later by the focus-loss listeners.
            updateIsValid(isValid)
            if (isValid) updateError()

            // Runs after every validation, whether it passed or failed.
            component.onValidated?.let { processHandler(it) }
            return isValid
        }

        /**
         * Shared styling for the input layouts. The dropdown icon is shown only while the
         * component is enabled. The stroke list is matched in order: enabled and unfocused gets
         * the primary color at alpha 25 of 255, disabled and focused gets a fully transparent
         * color, and enabled and focused gets the full primary color.
         */
        protected fun TextInputLayout.updateStyling(
            textView: EditText? = null
        ) {
            val primaryColor = getPrimaryBtnBgColor()
            if (textView is AutoCompleteTextView) {
                endIconMode = if (component.enabled.asBoolean(true))
                    TextInputLayout.END_ICON_DROPDOWN_MENU else TextInputLayout.END_ICON_NONE
            }

            // Input text uses the primary button font, and the text and hint colors both come from
            // colorOnSurface.
            textView?.typeface = getPrimaryButtonFont()
            val onSurfaceColor =
                MaterialColors.getColor(this, R.attr.colorOnSurface)
            textView?.setTextColor(onSurfaceColor.asColorStateList())
            setDefaultHintTextColor(onSurfaceColor.asColorStateList())
            setBoxStrokeColorStateList(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_focused),
                        intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
                    ),
                    intArrayOf(
                        ColorUtils.setAlphaComponent(primaryColor, 25),
                        ColorUtils.setAlphaComponent(onSurfaceColor, 0),
                        primaryColor
                    )
                )
            )
        }
    }

    /**
     * The back arrow delegates to the activity's back handling. A module type other than the two
     * handled ones leaves the content empty.
     */
    private fun initViews() {
        log("initViews() called")

        binding.apply {
            // Branding visibility is decided by MainVM alone.
            includeBranding.llBrandingRoot.isVisible = mainVM.shouldShowBranding()

            ivBack.setOnClickListener {
                requireActivity().onBackPressed()
            }

            when (moduleType) {
                "dynamicForm" -> render()
                "form" -> showLegacyForm()
            }
        }
    }

    //region LEGACY FORM
    private fun showLegacyForm() {
        // The legacy layout replaces the dynamic content container rather than being drawn inside
        // it.
        binding.clLegacyUI.visibility = View.VISIBLE
        binding.llContent.visibility = View.GONE

        binding.apply {
            // Configured text wins unless it is missing or empty
            fun getText(key: String, default: String): Spanned {
                // A whitespace-only configured text is neither null nor empty, so it is kept as it
                // is; every result is parsed as HTML.
                val content = textConfigs[key] ?: default
                return content.ifEmpty { default }.parseAsHtml()
            }

            // The subtype only picks the default texts; the config keys are the same for both
            // subtypes.
            when (subType) {
                "aadhaar_xml_form" -> {
                    tvTitle.text = getText(
                        "form_titleText",
                        "Is your Aadhaar linked with your phone number?"
                    )
                    tvSubTitle.text = getText(
                        "form_descriptionText",
                        "If they are linked, you can use the Aadhaar OKYC flow for faster approval"
                    )
                    btnPositive.text = getText(
                        "form_positiveButtonText",
                        "Yes, take me to Aadhaar OKYC flow"
                    )
                }

                "digilocker_form" -> {
                    tvTitle.text = getText(
                        "form_titleText",
                        "Is your Aadhaar linked with your phone number?"
                    )
                    tvSubTitle.text = getText(
                        "form_descriptionText",
                        "If they are linked, you can use the Digilocker flow for faster approval"
                    )
                    btnPositive.text = getText(
                        "form_positiveButtonText", "Yes, take me to Digilocker flow"
                    )
                }

                else -> TODO("not implemented yet for $subType")
            }

            // The negative button text is shared by both subtypes.
            btnNegative.text = getText("form_negativeButtonText", "No they are not linked")

            // Both buttons share one listener. It writes "true" under a key built from the clicked
            // view's resName() plus "Clicked", so the next steps can tell which button was
            // pressed. It then moves the flow forward, and the returned result is only logged.
            val clickListener: (View) -> Unit = {
                mainVM.updateFormData(moduleId, mapOf("${it.resName()}Clicked" to "true"))

                val flowForward = mainVM.flowForward()
                logD("initViews: clickListener for ${it.resName()} | flowForward handled: $flowForward")
            }

            btnPositive.setOnClickListener(clickListener)
            btnNegative.setOnClickListener(clickListener)
        }
    }

    //endregion

    //region DYNAMIC FORM
    // Main Entry for Dynamic Form UI
    @Suppress("UNCHECKED_CAST")
    private fun render() {
        log("render() called")
        // Precondition: the arguments must hold a serializable list of sections; the cast is
        // unchecked.
        val sections = arguments?.getSerializable(ARG_SECTIONS)!! as List<Section>

        createSections(binding.llContent, sections)
    }

    private fun createSections(
        parent: LinearLayout,
        sections: List<Section>,
    ) {
        log("createSections() called with: sections = [$sections]")

        // Every section adds its components to the same content layout, one after another, and
        // compViews grows by each section's components.
        sections.forEach { section ->
            createComponents(parent, section.components)
                .also {
                    // Added before the render loop, so a handler fired while one component
                    // renders can already reach its siblings and the earlier sections' components.
                    compViews = compViews + it
                }
                .forEach {
                    it.render()
                }
        }
    }

    /**
     * The tag filter only sees views that are already added. It therefore drops components whose
     * id appeared in an earlier section. Within one section, nothing has been added yet when the
     * filter runs.
     */
    private fun createComponents(
        parent: LinearLayout,
        children: List<Component>,
    ) = children.also {
        log("createComponents() called with: children = [$children]")
    }.filter {
        parent.findViewWithTag<View>(it.id) == null
    }.map {
        when (it.type) {
            "label" -> Label(parent, it)
            "text" -> Text(parent, it)
            "dropdown" -> Dropdown(parent, it)
            "date" -> Date(parent, it)
            "checkbox" -> Checkbox(parent, it)
            "button" -> Button(parent, it)
            else -> TODO("Type ${it.type} is not supported in Phase 1")
        }
    }

    //Component Classes
    inner class Date(
        override val parent: LinearLayout,
        override val component: Component,
    ) : CompView<TextInputLayout, String>(
        parent, component
    ) {

        /**
         * Inflated with no parent and attachToRoot = false; addToParent attaches it later.
         */
        override fun inflate(): TextInputLayout {
            log("Date inflate() called")
            return layoutInflater.inflate(
                R.layout.hk_view_til_date, null, false
            ) as TextInputLayout
        }

        /**
         * The input type is set to TYPE_NULL so no keyboard opens and dates come only from the
         * dialog. A blank initial value becomes null, so nothing is written or validated until a
         * date is picked.
         */
        override fun update() {
            log("Date update() called")

            view.setTitleHintAndHelperText(
                component
            )
            val textView =
                view.findViewById<TextInputEditText>(R.id.etDate)
            textView.inputType = InputType.TYPE_NULL
            val initialValue = component.value?.injectFromVariables().nullIfBlank()
            textView.setText(initialValue)
            value = initialValue

            textView.setOnClickListener {
                // The dialog always opens on today's date, whatever value is already shown.
                val c = Calendar.getInstance()
                val datePickerDialog = DatePickerDialog(
                    requireActivity(),
                    { _, year, month, dayOfMonth ->
                        c.set(year, month, dayOfMonth)
                        // Uses the component's own pattern when it has one, else DATE_FORMAT.
                        val date =
                            SimpleDateFormat(component.format ?: DATE_FORMAT, Locale.getDefault())
                                .format(c.time)
                        textView.setText(date)
                        value = date
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
                )

                // Both bounds are month offsets from now, parsed with toInt(), and either one can
                // be absent. For example, "-1" and "0" limit picking to between one month ago and
                // now.
                component.dateRange?.let {
                    val (minDate, maxDate) = it
                    datePickerDialog.datePicker.apply {
                        minDate?.let { minDate ->
                            this.minDate = monthAdjustedDate(minDate.toInt())
                        }
                        maxDate?.let { maxDate ->
                            this.maxDate = monthAdjustedDate(maxDate.toInt())
                        }
                    }
                }

                datePickerDialog.show()
            }
            textView.onFocusChangeListener =
                View.OnFocusChangeListener { _, isFocused ->
                    if (!isFocused && errorMessage != null) {
                        updateError()
                    }
                }
            view.updateStyling(textView)
        }

        /**
         * Calendar is lenient by default, so an overflowing month rolls the year. With month index
         * 10 and an offset of 3, the set month 13 becomes month 1 of the next year. The time of
         * day stays the current one.
         */
        private fun monthAdjustedDate(monthOffset: Int): Long {
            val c = Calendar.getInstance()
            c.set(
                Calendar.MONTH,
                c.get(Calendar.MONTH) + monthOffset
            )
            return c.timeInMillis
        }

        /**
         * A null errorMessage clears the error on the layout.
         */
        override fun updateError() {
            log("updateError() called with: errorMessage: [$errorMessage]")
            view.error = errorMessage
        }
    }

    /**
     * The items hold the stored values and labels map each value to its display text.
     */
    inner class Dropdown(
        override val parent: LinearLayout,
        override val component: Component,
    ) : CompView<TextInputLayout, String>(
        parent, component
    ) {
        override fun inflate(): TextInputLayout {
            log("Dropdown inflate() called")
            return layoutInflater.inflate(
                R.layout.hk_view_til_dropdown, null, false
            ) as TextInputLayout
        }

        override fun update() {
            log("Dropdown update() called")

            view.setTitleHintAndHelperText(component)
            val actv =
                view.findViewById<AutoCompleteTextView>(R.id.actvDropdown)

            // Labels are kept only for listed items. A tap at a position stores items[position],
            // so the filtered labels must follow the same order and count as items. For example,
            // items [a, b] with labels {a: A, b: B, c: C} show A and B, and tapping B stores b.
            val items = component.items!!
            val labels = component.labels!!.filter { (value, _) ->
                items.contains(value)
            }
            val itemsAsStr = labels.values.toTypedArray()
            actv.setAdapter(
                ArrayAdapter(
                    requireContext(), android.R.layout.simple_list_item_1, itemsAsStr
                )
            )
            actv.setOnItemClickListener { _, _, position, _ ->
                value = items[position]
            }
            val initialValue = component.value?.injectFromVariables().nullIfBlank()
            if (initialValue != null) {
                // Shows the label, not the raw value. filter = false keeps the text from
                // triggering the suggestion filter.
                actv.setText(labels[initialValue], false)
            }
            value = initialValue

            actv.onFocusChangeListener =
                View.OnFocusChangeListener { _, isFocused ->
                    if (!isFocused && errorMessage != null) {
                        updateError()
                    }
                }

            view.updateStyling(actv)
        }

        override fun updateError() {
            log("updateError() called with: errorMessage: [$errorMessage]")
            view.error = errorMessage
        }
    }

    /**
     * A single- or multi-line input whose every edit writes and validates its value.
     */
    inner class Text(
        override val parent: LinearLayout,
        override val component: Component,
    ) : CompView<TextInputLayout, String>(
        parent, component
    ) {
        override fun inflate(): TextInputLayout {
            log("Text inflater() called")
            return layoutInflater.inflate(
                R.layout.hk_view_text_input_layout, null, false
            ) as TextInputLayout
        }

        /**
         * Kept across updates so that a reload can remove the previous watcher instead of stacking
         * another one.
         */
        var textWatcher: TextWatcher? = null
        override fun update() {
            log("Text update() called")

            view.makeSecure(
                component.secure.asBoolean(false),
                R.id.textInputEditText
            )
            view.setTitleHintAndHelperText(component)
            // The error area is enabled only when a message already exists at update time.
            view.isErrorEnabled =
                !errorMessage.isNullOrBlank()
            val editText =
                view.findViewById<TextInputEditText>(R.id.textInputEditText)
            // The keyboard setting maps to an input class, and any other or missing setting falls
            // back to plain text.
            editText.inputType = when (this.component.keyboard) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "phone" -> InputType.TYPE_CLASS_PHONE
                "email" -> InputType.TYPE_CLASS_TEXT.or(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                else -> InputType.TYPE_CLASS_TEXT
            }
            // The multi-line branch overwrites the keyboard-based input type and shows
            // component.lines rows, with the text top-aligned.
            if (this.component.subType == "multiLine") {
                editText.apply {
                    gravity = Gravity.TOP
                    inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    imeOptions = EditorInfo.IME_ACTION_NONE
                    setRawInputType(InputType.TYPE_CLASS_TEXT)
                    setHorizontallyScrolling(false)
                    isSingleLine = false
                    setLines(this@Text.component.lines)
                }
            } else {
                editText.apply {
                    setLines(1)
                    isSingleLine = true
                }
            }

            textWatcher?.let(editText::removeTextChangedListener)
            val initialValue = component.value?.injectFromVariables().nullIfBlank()
            // The text is set while no watcher is attached, so this write does not fire it;
            // value is assigned explicitly instead.
            editText.setText(initialValue)
            value = initialValue

            // Every edit assigns the text, including "" after clearing the field. Unlike the
            // initial null, an empty string is written and validated, so a required field shows
            // its blank error then.
            textWatcher = editText.doAfterTextChanged {
                value = it.toString()
            }

            editText.onFocusChangeListener =
                View.OnFocusChangeListener { _, isFocused ->
                    log("update: focus changed, ${component.id}: $isFocused")
                    if (!isFocused && errorMessage != null) {
                        updateError()
                    }
                }

            view.updateStyling(editText)
        }

        override fun updateError() {
            log("updateError() called with: errorMessage: [$errorMessage]")
            view.error = errorMessage
        }
    }

    /**
     * Its value type is Nothing, so value is never assigned and a label writes no form data.
     */
    inner class Label(
        override val parent: LinearLayout,
        override val component: Component,
    ) : CompView<MaterialTextView, Nothing>(
        parent, component
    ) {
        override fun inflate(): MaterialTextView {
            log("Label inflate() called")
            val layoutId = when (this.component.subType) {
                "title" -> R.layout.hk_view_textview_title
                "subTitle" -> R.layout.hk_view_textview_subtitle
                "textBlock" -> R.layout.hk_view_textview_textblock
                else -> TODO("Style ${this.component.subType} is not supported")
            }
            return layoutInflater.inflate(layoutId, null, false) as MaterialTextView
        }

        override fun update() {
            log("Label update() called")

            // The text is parsed as HTML, and LinkMovementMethod makes the links in it clickable.
            view.text = component.text?.parseAsHtml()

            view.movementMethod = LinkMovementMethod.getInstance()
            // Title styles and the desc styles for subTitle and textBlock come from the UI config
            // utility.
            when (component.subType) {
                "title" -> {
                    HyperSnapUIConfigUtil.setTitleTextColor(view)
                    HyperSnapUIConfigUtil.setTitleTextSize(view)
                    HyperSnapUIConfigUtil.setTitleTextAlignment(view)
                    HyperSnapUIConfigUtil.setTitleTextFont(view, requireContext())
                }
                "subTitle", "textBlock" -> {
                    HyperSnapUIConfigUtil.setDescTextColor(view)
                    HyperSnapUIConfigUtil.setDescTextSize(view)
                    HyperSnapUIConfigUtil.setDescTextAlignment(view)
                    HyperSnapUIConfigUtil.setDescTextFont(view, requireContext())
                }
                else -> {
                    TODO("Style ${component.subType} is not supported")
                }
            }

        }
    }

    /**
     * Like Label it holds no value, and a click only runs its onClick handler. Precondition: a
     * button must have an onClick handler, as the click asserts it is non-null.
     */
    inner class Button(
        override val parent: LinearLayout,
        override val component: Component,
    ) : CompView<MaterialButton, Nothing>(
        parent, component
    ) {
        override fun inflate(): MaterialButton {
            log("inflate() called")
            val layoutId = when (this.component.subType) {
                "primary" -> R.layout.hk_view_button_primary
                "secondary" -> R.layout.hk_view_button_secondary
                else -> TODO("subType ${this.component.subType} is not supported")
            }
            return layoutInflater.inflate(layoutId, null, false) as MaterialButton
        }

        override fun update() {
            log("update() called")
            view.text = component.text
            view.setOnClickListener {
                processHandler(component.onClick!!)
            }
            // Every subtype applies the same six style steps from the matching primary or
            // secondary settings.
            when (component.subType) {
                "primary" -> {
                    HyperSnapUIConfigUtil.setPrimaryButtonBackgroundColor(view)
                    HyperSnapUIConfigUtil.setPrimaryButtonBorderColor(view)
                    HyperSnapUIConfigUtil.setPrimaryButtonTextColor(view)
                    HyperSnapUIConfigUtil.setPrimaryButtonFont(view, requireContext())
                    HyperSnapUIConfigUtil.setPrimaryButtonTextSize(view)
                    HyperSnapUIConfigUtil.setPrimaryButtonBorderRadius(view)
                }
                "secondary" -> {
                    HyperSnapUIConfigUtil.setSecondaryButtonBackgroundColor(view)
                    HyperSnapUIConfigUtil.setSecondaryButtonBorderColor(view)
                    HyperSnapUIConfigUtil.setSecondaryButtonTextColor(view)
                    HyperSnapUIConfigUtil.setSecondaryButtonFont(view, requireContext())
                    HyperSnapUIConfigUtil.setSecondaryButtonTextSize(view)
                    HyperSnapUIConfigUtil.setSecondaryButtonBorderRadius(view)
                }
                else -> {
                    TODO("subType ${component.subType} is not supported")
                }
            }
        }
    }

    inner class Checkbox(
        override val parent: LinearLayout,
        override val component: Component,
    ) : CompView<CheckBox, Boolean>(
        parent,
        component
    ) {
        /**
         * Built in code instead of from a layout, so all its styling is set in update.
         */
        override fun inflate(): CheckBox {
            log("inflate() called")
            return CheckBox(requireContext())
        }

        override fun update() {
            log("update() called")
            val checkboxText = component.text
            checkboxText?.let {
                // Required checkboxes get " *" appended before the HTML is parsed.
                view.text =
                    it.appendRequired(component.required.asBoolean(true)).parseAsHtml()
            }
            // Setting value here writes "yes"/"no" and validates at once, because a Boolean is
            // never null. The listener from an earlier update() is dropped first so that a reload
            // does not fire it as well.
            view.setOnCheckedChangeListener(null)
            // The checkbox starts unchecked unless its value is "yes" or an expression that
            // evaluates to true.
            view.isChecked = component.value.asBoolean(false)
            value = view.isChecked
            view.setOnCheckedChangeListener { _, isChecked ->
                value = isChecked
            }
            // Lets links in the checkbox text be opened.
            view.movementMethod = LinkMovementMethod.getInstance()
            view.typeface = getDescTextFont()
            view.buttonTintList = getPrimaryBtnBgColor().asColorStateList()
        }
    }
    //endregion

    //region Utils

    internal fun String.appendRequired(required: Boolean) = "$this${if (required) " *" else ""}"

    /**
     * Delegates to MainVM. parenthesize is passed through, and the rule and expression evaluation
     * paths set it to true.
     */
    internal fun String.injectFromVariables(parenthesize: Boolean = false): String =
        mainVM.injectFromVariables(this, parenthesize)

    /**
     * "yes" and "no" are read as literals, and null or blank gives the default. Anything else is
     * treated as an expression, injected with parentheses and evaluated. For example, null with
     * default true gives true, and "no" gives false whatever the default.
     */
    internal fun String?.asBoolean(default: Boolean) =
        when {
            this == "yes" -> true
            this == "no" -> false
            this.isNullOrBlank() -> default
            else -> eval(injectFromVariables(true))
        }

    /**
     * The asterisk is added only when the field is both required and enabled. A non-blank hint
     * becomes placeholder text, and the expanded hint is turned off so the title stays above it.
     */
    internal fun TextInputLayout.setTitleHintAndHelperText(
        component: Component,
    ) {
        component.title?.let {
            hint = component.title.appendRequired(
                component.required.asBoolean(true) && component.enabled.asBoolean(true)
            )
        }
        if (component.hint.isNullOrBlank()) {
            //do nothing
        } else {
            placeholderText = component.hint
            isExpandedHintEnabled = false
        }
        component.helperText?.let {
            helperText = it.parseAsHtml()
        }
    }

    /**
     * Uses the configured color only if it is a valid hex string. Otherwise it falls back to the
     * UIColors default, and then to a fixed color if that is also missing.
     */
    internal fun getPrimaryBtnBgColor(): Int {
        return Color.parseColor(
            (mainVM.uiConfigData?.colors?.primaryButtonBackgroundColor?.let {
                if (it.isValidHexColor()) it else null
            } ?: UIColors().primaryButtonBackgroundColor) ?: "#554EF1"
        )
    }

    private fun getFont(
        transform: (UIFont) -> String,
        weightTransform: (UIFontWeight) -> String,
    ): Typeface {
        // Uses a default UIConfig when none is loaded. The two selectors pick the font name and
        // the weight from it.
        val configData = mainVM.uiConfigData ?: UIConfig()
        return HyperSnapUIConfigUtil.getFont(
            requireContext(), transform(configData.font),
            weightTransform(configData.fontWeight)
        )
    }

    internal fun getPrimaryButtonFont(): Typeface {
        return getFont(UIFont::buttonText, UIFontWeight::buttonWeight)
    }

    internal fun getDescTextFont(): Typeface {
        return getFont(UIFont::descText, UIFontWeight::descWeight)
    }

    /**
     * Only adds masking and the password toggle; it changes nothing when secure is false.
     */
    internal fun TextInputLayout.makeSecure(secure: Boolean, editTextId: Int) {
        if (secure) {
            val textField = findViewById<TextInputEditText>(editTextId)
            textField.transformationMethod = PasswordTransformationMethod.getInstance()
            endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
    }
    //endregion

    //region LIFECYCLE
    companion object {
        /**
         * A SimpleDateFormat pattern of two-digit day, two-digit month and four-digit year,
         * separated by colons.
         */
        const val DATE_FORMAT = "dd:MM:yyyy"

        /**
         * Argument keys this fragment reads its module id, type, subtype, sections and text
         * configs from.
         */
        const val ARG_MODULE_ID = "moduleId"
        const val ARG_TYPE = "type"
        const val ARG_SUBTYPE = "subtype"
        const val ARG_SECTIONS = "sections"
        const val ARG_KEY_TEXT_CONFIGS = "textConfigs"
        /**
         * The keys that updateData writes each component's entries under.
         */
        const val KEY_VALUE = "value"
        const val KEY_IS_VALID = "isValid"
    }

    /**
     * initViews runs here because the binding is only available once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logI("onViewCreated() called with: view = [$view], savedInstanceState = [$savedInstanceState]")
        initViews()
    }
    //endregion
}
