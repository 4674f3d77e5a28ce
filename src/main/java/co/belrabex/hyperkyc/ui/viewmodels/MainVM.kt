/*
 * Holds one flow's state across screens. start puts the first module on screen, and screens report
 * their data through updateFormData. Rule text reads that data through injectFromVariables, and
 * flowForward follows next ids until endFlow publishes a snapshot as flowResult.
 */
package co.belrabex.hyperkyc.ui.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.belrabex.hyperkyc.HyperKycConfig
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.utils.extensions.log
import co.belrabex.hypersnapsdk.model.UIConfig

/**
 * The state of one flow: the workflow, the module on screen and the data that each module
 * collected, kept by module id.
 */
class MainVM : ViewModel() {

    lateinit var hyperKycConfig: HyperKycConfig
        private set

    val uiConfigData: UIConfig? get() = hyperKycConfig.uiConfig

    /**
     * The outer key is a module id, and the inner keys are component entries such as pan.value or
     * pan.isValid. Both levels keep insertion order.
     */
    val formData = linkedMapOf<String, MutableMap<String, String>>()

    /** The module on screen. */
    val currentModule = MutableLiveData<WorkflowModule>()

    /** Set once, when the flow ends, to the collected data. */
    val flowResult = MutableLiveData<Map<String, Map<String, String>>>()

    fun start(config: HyperKycConfig) {
        // A second call, as from a recreated activity that shares this view model, leaves the flow
        // where it is.
        if (this::hyperKycConfig.isInitialized) return
        hyperKycConfig = config
        config.workflowConfig.modules?.firstOrNull()?.let { currentModule.value = it } ?: endFlow()
    }

    fun shouldShowBranding() = hyperKycConfig.showBranding

    fun updateFormData(moduleId: String, data: Map<String, String>) {
        // Merges the data: keys already stored for the module keep their place and take the new
        // value.
        formData.getOrPut(moduleId) { linkedMapOf() }.putAll(data)
    }

    /**
     * Replaces each reference to stored data, `<moduleId>.<key>` such as `form1.pan.value`, by
     * its value: with [parenthesize], by a parenthesised literal, `(21)`, `(true)` or `('text')`,
     * so that the text evaluates. Other references stay as they are.
     */
    fun injectFromVariables(text: String, parenthesize: Boolean): String =
        REFERENCE.replace(text) { match ->
            val moduleId = match.value.substringBefore('.')
            val value = formData[moduleId]?.get(match.value.substringAfter('.'))
                ?: return@replace match.value
            // For example, 21 gives (21), -3.5 gives (-3.5), true gives (true), 1e3 gives ('1e3')
            // and it's gives ('it\'s').
            when {
                !parenthesize -> value
                NUMBER.matches(value) || value == "true" || value == "false" -> "($value)"
                else -> "('${value.replace("\\", "\\\\").replace("'", "\\'")}')"
            }
        }

    /**
     * Moves to the current module's next, or ends the flow where it has none. False where the
     * flow has already ended or the next module is not in the workflow.
     */
    fun flowForward(): Boolean {
        val current = currentModule.value ?: return false
        // Once the result is set the flow is over, so a late click cannot move it on or end it
        // twice.
        if (flowResult.value != null) return false
        // A module with no next id ends the flow, and that counts as success.
        val nextId = current.getNext() ?: return true.also { endFlow() }
        val next = hyperKycConfig.workflowConfig.modules?.find { it.id == nextId }
        log("flowForward() from ${current.id} to $nextId")
        next?.let { currentModule.value = it }
        return next != null
    }

    private fun endFlow() {
        flowResult.value = formData.mapValues { it.value.toMap() }
    }

    private companion object {
        /**
         * A match needs at least one dot, so a bare word such as yes or true is never taken as a
         * reference.
         */
        val REFERENCE = Regex("""\b[A-Za-z_]\w*(\.[A-Za-z_]\w*)+""")
        val NUMBER = Regex("""-?\d+(\.\d+)?""")
    }
}
