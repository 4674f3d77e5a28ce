/*
 * Describes the workflow handed in at launch as serializable data. Modules name their successor by
 * id, and each holds sections of form components. A component's conditions are rule text, and its
 * handlers name a module to go to or components to reload.
 */
package co.belrabex.hyperkyc.data.models

import java.io.Serializable

/**
 * A null or empty list leaves the flow with nothing to show, so it ends at once with no data.
 */
data class WorkflowConfig(val modules: List<WorkflowModule>? = null) : Serializable

/**
 * One step of the workflow. The flow goes on to the module whose id is [getNext], or ends where it
 * is null.
 */
data class WorkflowModule(
    val id: String,
    val type: String,
    val subType: String? = null,
    val properties: Properties? = null,
    val textConfigs: Map<String, String>? = null,
    private var next: String? = null,
) : Serializable {

    /**
     * This is the only mutable property, so a module's successor can change after construction.
     * Because it is declared in the constructor, it also counts in equals and hashCode.
     */
    fun getNext() = next

    fun setNext(next: String) {
        this.next = next
    }

    data class Properties(val sections: List<Section>? = null) : Serializable {

        data class Section(val id: String? = null, val components: List<Component>) : Serializable {

            /**
             * required, enabled and visible are strings, not flags. In the tests, enabled and
             * visible hold rule text such as form1.gender.value == 'f'.
             */
            data class Component(
                val id: String,
                val type: String,
                val subType: String? = null,
                val title: String? = null,
                val hint: String? = null,
                val helperText: String? = null,
                val value: String? = null,
                val text: String? = null,
                val required: String? = null,
                val enabled: String? = null,
                val visible: String? = null,
                val secure: String? = null,
                val keyboard: String? = null,
                val lines: Int = 1,
                val items: List<String>? = null,
                val labels: Map<String, String>? = null,
                val format: String? = null,
                /** The earliest and latest dates, in months from now. */
                val dateRange: Pair<String?, String?>? = null,
                val validation: List<Validation>? = null,
                val onChange: Handler? = null,
                val onValidated: Handler? = null,
                val onClick: Handler? = null,
            ) : Serializable {

                /** [type] is "regex" or "rule"; [value] is the pattern or the rule. */
                data class Validation(
                    val type: String,
                    val value: String,
                    val errorMsg: String? = null,
                ) : Serializable

                /**
                 * nextStep names the module to go to, and reloadComponents names components to
                 * render again.
                 */
                data class Handler(
                    val nextStep: String? = null,
                    val reloadComponents: List<String>? = null,
                ) : Serializable
            }
        }
    }
}
