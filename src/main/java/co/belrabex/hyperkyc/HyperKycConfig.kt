package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.models.WorkflowConfig
import co.belrabex.hypersnapsdk.model.UIConfig
import java.io.Serializable

/**
 * What the host app launches the flow with: the workflow, the UI config and whether the branding
 * shows.
 */
data class HyperKycConfig(
    val workflowConfig: WorkflowConfig,
    val uiConfig: UIConfig? = null,
    val showBranding: Boolean = true,
) : Serializable
