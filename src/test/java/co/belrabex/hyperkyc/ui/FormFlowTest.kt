/*
 * Drives the whole flow under Robolectric. Each test launches the flow activity with a
 * three-module workflow and works the first module's form through its real views. It then checks
 * the stored form data, the state of the views, or the result the activity finishes with. The
 * first module covers every component type with its conditions and handlers. The other two are
 * fixed screens picked by subtype, and their buttons end the flow.
 */
package co.belrabex.hyperkyc.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.belrabex.hyperkyc.HyperKycConfig
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.data.models.WorkflowConfig
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component.Handler
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component.Validation
import co.belrabex.hyperkyc.ui.viewmodels.MainVM
import co.belrabex.hypersnapsdk.model.UIColors
import co.belrabex.hypersnapsdk.model.UIConfig
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FormFlowTest {

    /**
     * Two sections in one form. A component in the second section (consent, city) is read by a
     * condition in the first (gst), so reloads must reach across sections.
     */
    private val form = WorkflowModule(
        "form1", "dynamicForm",
        properties = Properties(listOf(Section(components = listOf(
            Component("heading", "label", "title", text = "Your <b>details</b>"),
            Component("pan", "text", title = "PAN",
                validation = listOf(Validation("regex", "[A-Z]{5}[0-9]{4}[A-Z]", "Invalid PAN"))),
            Component("name", "text", title = "Name"),
            Component("confirmPan", "text",
                validation = listOf(Validation("rule", "form1.confirmPan.value == form1.pan.value", "No match"))),
            Component("gender", "dropdown", items = listOf("m", "f"), labels = mapOf("m" to "Male", "f" to "Female")),
            Component("dob", "date", format = "yyyy-MM-dd"),
            Component("gst", "text", visible = "form1.consent.value == 'yes'"),
        )), Section(components = listOf(
            Component("consent", "checkbox", text = "I agree", onChange = Handler(reloadComponents = listOf("gst"))),
            Component("city", "text", value = "Pune", enabled = "form1.gender.value == 'f'"),
            Component("skip", "button", "secondary", text = "Skip", onClick = Handler(nextStep = "digilocker")),
            Component("continue", "button", "primary", text = "Continue", onClick = Handler("aadhaar")),
        )))),
    )
    /**
     * Has no next id, so a click on its button ends the flow.
     */
    private val aadhaar = WorkflowModule("aadhaar", "form", "aadhaar_xml_form",
        textConfigs = mapOf("form_titleText" to "Linked?", "form_descriptionText" to ""))
    private val digilocker = WorkflowModule("digilocker", "form", "digilocker_form")

    /**
     * Every test gets a fresh config. Only form1 is shown first; the other modules are reached
     * through button handlers.
     */
    private fun start(ui: UIConfig? = null, branding: Boolean = true): Activity {
        val config = HyperKycConfig(WorkflowConfig(listOf(form, aadhaar, digilocker)), ui, branding)
        val intent = Intent(RuntimeEnvironment.getApplication(), HKMainActivity::class.java)
            .putExtra(HKMainActivity.EXTRA_CONFIG, config)
        // setup runs the activity through create, start and resume. idle then drains the main
        // looper, so the committed fragment and anything it posted have already run.
        return Robolectric.buildActivity(HKMainActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Components are looked up by view tag, which the form is expected to set to the component id.
     */
    private fun <T : View> Activity.component(id: String): T = window.decorView.findViewWithTag(id)

    /**
     * Focus comes first, then the text. Typing into another field later takes focus away from this
     * one and shows its error, which the validity tests rely on.
     */
    private fun Activity.type(id: String, text: String) =
        component<TextInputLayout>(id).editText!!.run { requestFocus(); setText(text) }

    /**
     * ViewModelProvider on the same activity returns the activity's existing MainVM, so this reads
     * the live data map and not a new one.
     */
    private fun Activity.data() = ViewModelProvider(this as HKMainActivity)[MainVM::class.java].formData

    @Test
    fun dynamicFormShowsItsComponentsStyledFromTheUiConfig() {
        // #FF0000 parses to the same int as Color.RED, so the tint check proves that the hex value
        // was applied.
        val flow = start(UIConfig(UIColors(primaryButtonBackgroundColor = "#FF0000")))
        assertEquals("Your details", flow.component<TextView>("heading").text.toString())
        // Neither field sets required, yet both show the asterisk, so components count as required
        // unless told otherwise.
        assertEquals("PAN *", flow.component<TextInputLayout>("pan").hint.toString())
        assertEquals("I agree *", flow.component<CheckBox>("consent").text.toString())
        val button = flow.component<MaterialButton>("continue")
        assertEquals("Continue", button.text.toString())
        assertEquals(Color.RED, button.backgroundTintList!!.defaultColor)
        assertEquals(View.VISIBLE, flow.findViewById<View>(R.id.includeBranding).visibility)
    }

    @Test
    fun textWritesValueAndValidityAndItsErrorShowsOnFocusLoss() {
        val flow = start()
        // The value and its validity are stored on each change. The error waits until focus leaves
        // the field, here by typing into name.
        flow.type("pan", "abc")
        assertEquals("abc", flow.data()["form1"]!!["pan.value"])
        assertEquals("no", flow.data()["form1"]!!["pan.isValid"])
        val pan = flow.component<TextInputLayout>("pan")
        assertNull(pan.error)
        flow.type("name", "")
        assertEquals("Invalid PAN", pan.error)

        // Correcting the value clears the error at once, with no further focus change.
        flow.type("pan", "ABCDE1234F")
        assertEquals("yes", flow.data()["form1"]!!["pan.isValid"])
        assertNull(pan.error)
    }

    @Test
    fun requiredAndReferenceRulesAreChecked() {
        val flow = start()
        flow.type("name", "Asha")
        // Whitespace counts as blank, and the error appears once pan takes focus.
        flow.type("name", " ")
        flow.type("pan", "ABCDE1234F")
        assertEquals("This field cannot be blank", flow.component<TextInputLayout>("name").error)
        flow.type("name", "Ravi")
        assertNull(flow.component<TextInputLayout>("name").error)

        // The rule reads both values from stored data, so confirmPan is checked against whatever
        // pan currently holds.
        flow.type("confirmPan", "ABCDE1234X")
        assertEquals("no", flow.data()["form1"]!!["confirmPan.isValid"])
        flow.type("confirmPan", "ABCDE1234F")
        assertEquals("yes", flow.data()["form1"]!!["confirmPan.isValid"])
    }

    @Test
    fun conditionsHideAndDisableUntilTheirDataChanges() {
        val flow = start()
        val gst = flow.component<View>("gst")
        // gst starts hidden because consent has no value, and city starts disabled because no
        // gender is picked. city's preset value is still stored at render.
        assertEquals(View.GONE, gst.visibility)
        assertFalse(flow.component<View>("city").isEnabled)
        assertEquals("Pune", flow.data()["form1"]!!["city.value"])
        // An unchecked required checkbox is invalid from the start.
        assertEquals("no", flow.data()["form1"]!!["consent.isValid"])

        // The click stores yes and, through onChange, reloads gst, whose condition now holds.
        flow.component<CheckBox>("consent").performClick()
        assertEquals("yes", flow.data()["form1"]!!["consent.value"])
        assertEquals("yes", flow.data()["form1"]!!["consent.isValid"])
        assertEquals(View.VISIBLE, gst.visibility)
        // The reload writes nothing for gst, whose value is unset, as its first render did.
        assertNull(flow.data()["form1"]!!["gst.isValid"])
    }

    @Test
    fun dropdownStoresThePickedItemAndThePickerTheFormattedDate() {
        val flow = start()
        val gender = flow.component<View>("gender").findViewById<AutoCompleteTextView>(R.id.actvDropdown)
        // The list shows labels, while the stored value is the item key, f.
        assertEquals("Female", gender.adapter.getItem(1))
        gender.showDropDown()
        idle()
        gender.listSelection = 1
        gender.performCompletion()
        assertEquals("f", flow.data()["form1"]!!["gender.value"])

        flow.component<View>("dob").findViewById<View>(R.id.etDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months are zero-based in DatePickerDialog, so 0 is January, and the date formats as
        // 2001-01-31.
        picker.updateDate(2001, 0, 31)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("2001-01-31", flow.data()["form1"]!!["dob.value"])
    }

    @Test
    fun modulesFollowInTurnAndTheLastReturnsTheData() {
        val flow = start()
        flow.type("pan", "ABCDE1234F")
        // The positional Handler argument is nextStep, so continue leads to the aadhaar module.
        flow.component<View>("continue").performClick()
        idle()
        // The title comes from the module's text config, while the subtitle keeps the screen's own
        // text.
        assertEquals("Linked?", flow.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("If they are linked, you can use the Aadhaar OKYC flow for faster approval",
            flow.findViewById<TextView>(R.id.tvSubTitle).text.toString())
        // The click is recorded as module data and, with no next module, ends the flow.
        flow.findViewById<View>(R.id.btnNegative).performClick()
        idle()

        assertTrue(flow.isFinishing)
        val result = shadowOf(flow).resultIntent.getSerializableExtra(HKMainActivity.EXTRA_FORM_DATA) as Map<*, *>
        assertEquals("ABCDE1234F", (result["form1"] as Map<*, *>)["pan.value"])
        // Each module's data sits under its id, and a fixed screen stores only the button it was
        // left by.
        assertEquals(mapOf("btnNegativeClicked" to "true"), result["aadhaar"])
    }

    @Test
    fun aButtonsNextStepLeadsToThatModule() {
        val flow = start(branding = false)
        assertEquals(View.GONE, flow.findViewById<View>(R.id.includeBranding).visibility)
        flow.component<View>("skip").performClick()
        idle()
        // The digilocker subtype supplies the screen's own button text, since no text config is
        // given.
        assertEquals("Yes, take me to Digilocker flow", flow.findViewById<TextView>(R.id.btnPositive).text.toString())
        flow.findViewById<View>(R.id.btnPositive).performClick()
        idle()
        val result = shadowOf(flow).resultIntent.getSerializableExtra(HKMainActivity.EXTRA_FORM_DATA) as Map<*, *>
        assertEquals(mapOf("btnPositiveClicked" to "true"), result["digilocker"])
    }

    @Test
    fun theBackButtonClosesTheScreen() {
        val flow = start()
        // The back arrow on the first module finishes the activity.
        flow.findViewById<View>(R.id.ivBack).performClick()
        idle()
        assertTrue(flow.isFinishing)
    }
}
