/*
 * Shows a permission primer fragment, asks for the runtime permissions that are still missing, and
 * then tries to turn on accessibility monitoring before closing. onStart puts
 * HandlePermissionNeededFragment into a code-built container. The fragment reports back through
 * onPermissionsAllowed or onPermissionsDenied. The results callback then checks the monitor
 * policy, and the accessibilityPrompted flag makes the next onStart finish instead of showing the
 * primer again. A MonitorRegistry policy listener is registered in onCreate and unregistered in
 * onDestroy; when it fires, the activity relaunches its starting intent marked as a self-launch.
 */
package com.zenrivio.verizon.permissions.activities

import android.Manifest
import android.app.ActionBar
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Window
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.android.logging.Logger
import com.zenrivio.app.BaseActivity
import com.zenrivio.app.MessageToast
import com.zenrivio.fragment.toolkit.BaseFragment
import com.zenrivio.monitor.AccessibilityChecker
import com.zenrivio.monitor.AppMonitorPolicy
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy
import com.zenrivio.monitor.MonitorChecker
import com.zenrivio.monitor.MonitorRegistry
import com.zenrivio.utils.PermissionHelper
import com.zenrivio.utils.PermissionUtils
import com.zenrivio.verizon.permissions.PermissionScreenCallback
import com.zenrivio.verizon.permissions.fragments.HandlePermissionNeededFragment
import com.zenrivio.verizon.vpn.storageManager.VpnStorage
import com.zenrivio.widget.FrameLayout
import com.zenrivio.wifi.LocationPermissions
import com.zenrivio.wsstorage.SettingsStore
import com.ixsarix.utils.StringFormatter
import com.quavevex.suite.R

class PermissionsPrimerGuideActivity : BaseActivity(), ActivityPlugin,
    PermissionScreenCallback {


    companion object {
        private val TAG = PermissionsPrimerGuideActivity::class.java.simpleName
    }

    private var contentLayout: FrameLayout? = null


    private var originalIntent: Intent? = null
    private val phoneStatePermission = Manifest.permission.READ_PHONE_STATE
    private val permissionHelper = PermissionHelper()
    /**
     * These are the base runtime permissions. Both getters below start from this list, and they
     * can add location and accessibility entries to it.
     */
    private val permissions = listOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

    /**
     * Set only in handlePolicyState. Once it is true, the next onStart finishes the activity, for
     * example when the user comes back from the accessibility settings.
     */
    private var accessibilityPrompted = false
    /**
     * Relaunches the starting intent with CLEAR_TOP and SINGLE_TOP and the self-launch extra. A
     * new instance that receives that extra finishes itself in onCreate. If no intent was stored,
     * this activity simply finishes.
     */
    private fun onPolicyChanged(policy: MonitorPolicy) {
        originalIntent?.let {
            it.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            it.putExtra("accessibility:self_launch", true)
            startActivity(it)
        }?: finishActivity()
    }

    private fun isSelfLaunch() : Boolean {
        return intent.getBooleanExtra("accessibility:self_launch", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        contentLayout = FrameLayout(this)
        // This id is the fragment container used by both replaceFragment and
        // removeCurrentFragment.
        contentLayout?.id = 1
        val actionBar = actionBar
        actionBar?.let {
            actionBar.setCustomView(R.layout.welcome_actionbar)
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        }
        setContentView(contentLayout)

        // A self-launched instance finishes before it stores the intent or registers the policy
        // listener.
        if(isSelfLaunch()) {
            finishActivity()
            return
        }
        originalIntent = intent

        if(isAccessibilityRequired()) {
            MonitorRegistry.getInstance(applicationContext).registerPolicyListener(policyListener)
        }
    }


    override fun onStart() {
        super.onStart()
        // Runs on every start. replaceFragment first removes any fragment already in the
        // container, so fragments do not stack up.
        showPermissionFragment()
    }

    private fun showPermissionFragment() {
        if(accessibilityPrompted) {
            finishActivity()
        } else {
            replaceFragment(HandlePermissionNeededFragment())
        }
    }

    private fun hasShownPermissions(): Boolean {
        return SettingsStore.getInstance(this).isPermissionsPrimerShown()
    }
    /**
     * Passes the permission list to the fragment under the "permissions" key. The first time
     * (primer not yet shown), the full consolidated list is passed. After that, only what is still
     * missing is passed; for example, if READ_SMS is granted and storage is not, only
     * WRITE_EXTERNAL_STORAGE goes in.
     */
    private fun replaceFragment(fragment: BaseFragment) {
        removeCurrentFragment()
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "Loading " + fragment.javaClass.simpleName)
        }
        val bundle = Bundle()
        val permissions: Array<String> = if (hasShownPermissions()) {
            permissionsToRequest
        } else {
            consolidatedPermissions
        }
        bundle.putStringArray("permissions", permissions)
        fragment.setArguments(bundle)
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // The remove and the add are two separate commits, and the fragment is added without a
        // back stack entry.
        ft.add(contentLayout!!.id, fragment as Fragment)
        ft.show(fragment)
        ft.commit()
    }

    private fun removeCurrentFragment() {
        val fm = supportFragmentManager
        val existing = fm.findFragmentById(contentLayout!!.id)
        if (existing != null) {
            if (Logger.isLoggable(TAG, 3)) {
                Logger.d(TAG, "Removing old fragment")
            }
            fm.beginTransaction().remove(existing).commit()
        }
    }

    /**
     * Keeps only the permissions that are not held. The whole LocationPermissions group is added
     * when location is needed and that group is reported missing. BIND_ACCESSIBILITY_SERVICE is
     * added only when three things hold: the helper says it is needed, the policy is not the
     * accessibility service, and MonitorChecker is not enabled.
     */
    private val permissionsToRequest: Array<String>
        get() {
            val list: MutableList<String> = ArrayList()
            for (permission in permissions) {
                if (hasMissingPermissions(permission)) {
                    list.add(permission)
                }
            }
            if (permissionHelper.isLocationPermissionNeeded()) {
                if (hasMissingPermissions(*LocationPermissions.getPermissions())) {
                    list.addAll(LocationPermissions.getPermissions())
                }
            }
            if (isAccessibilityRequired()) {
                val policy = AppMonitorPolicy.getInstance(
                        applicationContext).getMonitorPolicy()
                if (permissionHelper.isAccessibilityPermissionNeeded() && policy != MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
                    if(!MonitorChecker.getInstance(applicationContext).isEnabled()) {
                        list.add(Manifest.permission.BIND_ACCESSIBILITY_SERVICE)
                    }
                }
            }
            return list.toTypedArray()
        }

    private fun hasMissingPermissions(vararg permissions: String): Boolean {
        return !PermissionUtils.hasPermissions(this, *permissions);
    }

    /**
     * Lists every candidate permission whether or not it is granted. Unlike permissionsToRequest,
     * it adds only ACCESS_FINE_LOCATION for location, and it does not check the monitor policy
     * before adding accessibility.
     */
    private val consolidatedPermissions: Array<String>
        get() {
            val list: MutableList<String> = ArrayList()
            list.addAll(permissions)
            if (isAccessibilityRequired()) {
                if (permissionHelper.isAccessibilityPermissionNeeded()) {
                    list.add(Manifest.permission.BIND_ACCESSIBILITY_SERVICE)
                }
            }
            if (permissionHelper.isLocationPermissionNeeded()) {
                list.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            return list.toTypedArray()
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty array means no results came back, so the policy handling is skipped.
        if (permissions.isEmpty()) {
            return
        }
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "Permission results received")
        }
        logPermissionResults(permissions, grantResults)
        handlePolicyState()
    }

    /**
     * If the policy is not the accessibility service, this marks the prompt as done, shows a toast
     * when accessibility is off, and finishes only if MonitorChecker.enable returns true.
     * Otherwise the activity stays open until the next onStart finishes it. If the policy is the
     * accessibility service, it finishes at once.
     */
    private fun handlePolicyState() {
        if (AppMonitorPolicy.getInstance(applicationContext).getMonitorPolicy() != MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
            accessibilityPrompted = true
            if (!AccessibilityChecker.isEnabled(applicationContext)) {
                showAccessibilityToast()
            }
            if (MonitorChecker.getInstance(applicationContext).enable(true, null)) {
                finishActivity()
            }
        } else {
            finishActivity()
        }
    }

    private fun showAccessibilityToast() {
        val shortName = getString(R.string.app_short_name)
        // No toast is shown when the app short name resolves to empty. The toast uses a duration
        // argument of 12 * 1000 = 12000.
        if (!TextUtils.isEmpty(shortName)) {
            MessageToast.makeText(
                    applicationContext,
                    StringFormatter.format(
                            getString(
                                    R.string.toast_accessibility),
                            arrayOf(shortName)),
                    12 * 1000)
                    .show()
        }
    }

    private fun logPermissionResults(permissions: Array<String>, grantResults: IntArray) {
        if (Logger.isLoggable(TAG, 3)) {
            // Indexes grantResults in step with permissions, which relies on the two arrays having
            // the same length.
            for (i in permissions.indices) {
                Logger.d(TAG, "Permission: " + permissions[i] + ", result: " + grantResults[i])
            }
        }
    }

    override fun showBackButton(): Boolean {
        return false
    }

    /**
     * Called by the primer fragment when the user agrees to continue.
     */
    override fun onPermissionsAllowed() {
        Logger.d(TAG, "Requesting permissions")
        requestPermissions()
    }

    /**
     * Recomputes the list at request time and uses request code 1. When nothing is missing, it
     * finishes without prompting.
     */
    private fun requestPermissions() {
        val permissions = permissionsToRequest
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissions,
                    1)
        } else {
            finishActivity()
        }
    }

    override fun onPermissionsDenied() {
        finishActivity()
    }

    /**
     * Any custom activity result closes the activity, whatever its code.
     */
    override fun onCustomActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onCustomActivityResult(requestCode, resultCode, data)
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "Inside onCustomActivityResult")
        }
        finishActivity()
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * Back is honoured only after both the consolidated permissions and the primer have been
     * shown. Otherwise it only pops back stack entries, and replaceFragment adds none.
     */
    override fun onBackPressed() {
        if (VpnStorage.getInstance(this).isConsolidatedPermissionsShown() && hasShownPermissions()) {
            Logger.d(TAG, "Consolidated permissions shown before, so calling super.onBackPressed")
            super.onBackPressed()
        } else {
            Logger.d(TAG, "Showing consolidated permissions for the first time, so ignore back press")
            Logger.d(TAG, "fm count-->" + supportFragmentManager.backStackEntryCount)
            if (supportFragmentManager.backStackEntryCount > 0) {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the registration in onCreate.
        if(isAccessibilityRequired()) {
            MonitorRegistry.getInstance(applicationContext).unregisterPolicyListener(policyListener)
        }
    }

    /**
     * Always returns true, so every accessibility branch in this class is active.
     */
    private fun isAccessibilityRequired() : Boolean {
        return true;
    }

    /**
     * This property is initialised when the instance is constructed, before onCreate runs, so the
     * registration in onCreate always sees a non-null listener.
     */
    private val policyListener = MonitorRegistry.PolicyChangeListener { policy -> onPolicyChanged(policy) }
}
