/*
 * Runs the flow in one activity. The view model decides which module is on screen, each change
 * becomes a form fragment, and the end of the flow becomes this activity's result.
 */
package co.belrabex.hyperkyc.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import co.belrabex.hyperkyc.HyperKycConfig
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.ui.form.FormFragment
import co.belrabex.hyperkyc.ui.viewmodels.MainVM
import co.belrabex.hyperkyc.utils.extensions.logI
import co.belrabex.hypersnapsdk.model.UIConfig
import co.belrabex.hypersnapsdk.utils.HyperSnapUIConfigUtil

/**
 * The SDK's flow: launched with a [HyperKycConfig] under [EXTRA_CONFIG], it shows each module of
 * the workflow in turn and finishes with the collected form data under [EXTRA_FORM_DATA], a map
 * of module id to that module's data.
 */
class HKMainActivity : AppCompatActivity() {

    private val mainVM by viewModels<MainVM>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = intent.getSerializableExtra(EXTRA_CONFIG) as HyperKycConfig
        // The config util is one shared object, so this launch's config replaces any earlier one.
        // A null config resets it to defaults.
        HyperSnapUIConfigUtil.uiConfig = config.uiConfig ?: UIConfig()
        // The outer map is copied into a HashMap so that the extra goes in as Serializable. An
        // empty workflow gets here straight from start, with an empty map.
        mainVM.flowResult.observe(this) { data ->
            setResult(RESULT_OK, Intent().putExtra(EXTRA_FORM_DATA, HashMap(data)))
            finish()
        }
        mainVM.currentModule.observe(this, ::showModule)
        mainVM.start(config)
    }

    private fun showModule(module: WorkflowModule) {
        // After recreation, the current module is replayed while the fragment manager restores its
        // fragment under the same tag. This check keeps that restored fragment instead of
        // replacing it.
        if (supportFragmentManager.findFragmentByTag(module.id) != null) return
        logI("showModule() called with: ${module.id} (${module.type})")
        val fragment = FormFragment().apply {
            // Copied into ArrayList and HashMap so that the bundle stores them as Serializable
            // values.
            arguments = bundleOf(
                FormFragment.ARG_MODULE_ID to module.id,
                FormFragment.ARG_TYPE to module.type,
                FormFragment.ARG_SUBTYPE to module.subType,
                FormFragment.ARG_SECTIONS to ArrayList(module.properties?.sections.orEmpty()),
                FormFragment.ARG_KEY_TEXT_CONFIGS to HashMap(module.textConfigs.orEmpty()),
            )
        }
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, module.id)
            .commit()
    }

    companion object {
        const val EXTRA_CONFIG = "hyperKycConfig"
        const val EXTRA_FORM_DATA = "formData"
    }
}
