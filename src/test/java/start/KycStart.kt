/*
 * Starts HKMainActivity with a HyperKycConfig that carries a two-module workflow, and prints each
 * screen with Screen.print after idling the main looper. The first module is a dynamic form whose
 * continue button has a handler that names the second module. The test clicks that button, then
 * the positive button, and prints the form data from the activity's result intent. Nothing is
 * asserted.
 */
package start

import android.content.Intent
import android.os.Looper
import android.view.View
import co.belrabex.hyperkyc.HyperKycConfig
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.data.models.WorkflowConfig
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component.Handler
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component.Validation
import co.belrabex.hyperkyc.ui.HKMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the KYC flow under Robolectric with a sample workflow, printing each screen. */
@RunWith(RobolectricTestRunner::class)
class KycStart {

    /**
     * The continue component's handler names "aadhaar", the second module's first argument. The
     * PAN hint satisfies its own regex of five capitals, four digits and a capital.
     */
    private val workflow = WorkflowConfig(listOf(
        WorkflowModule("details", "dynamicForm", properties = Properties(listOf(Section(components = listOf(
            Component("heading", "label", "title", text = "Your details"),
            Component("intro", "label", "subTitle", text = "As on your PAN card"),
            Component("pan", "text", title = "PAN", hint = "ABCDE1234F",
                validation = listOf(Validation("regex", "[A-Z]{5}[0-9]{4}[A-Z]", "Invalid PAN"))),
            Component("gender", "dropdown", title = "Gender", items = listOf("m", "f"),
                labels = mapOf("m" to "Male", "f" to "Female")),
            Component("dob", "date", title = "Date of birth", dateRange = "-1200" to "0"),
            Component("consent", "checkbox", text = "I agree to the terms"),
            Component("continue", "button", "primary", text = "Continue", onClick = Handler("aadhaar")),
        ))))),
        WorkflowModule("aadhaar", "form", "aadhaar_xml_form"),
    ))

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), HKMainActivity::class.java)
            .putExtra(HKMainActivity.EXTRA_CONFIG, HyperKycConfig(workflow))
        val flow = Robolectric.buildActivity(HKMainActivity::class.java, intent).setup().get()
        // Idling after setup lets posted work run before the first print.
        shadowOf(Looper.getMainLooper()).idle()
        Screen.print("The flow starts", flow)
        // The button is found by a tag equal to the component's first argument; with no such tag,
        // findViewWithTag returns null and the click throws.
        flow.window.decorView.findViewWithTag<View>("continue").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Screen.print("Continue pressed", flow)
        flow.findViewById<View>(R.id.btnPositive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The result intent is null unless the activity set a result, and in that case this line
        // throws.
        println("== The flow returns: " + shadowOf(flow).resultIntent.getSerializableExtra(HKMainActivity.EXTRA_FORM_DATA))
    }
}
