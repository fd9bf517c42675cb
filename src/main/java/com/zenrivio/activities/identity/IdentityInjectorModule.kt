/*
 * Builds the map that a dagger-android injector looks up by an object's class name. Each listed
 * screen name, with the package prefix, maps to one shared factory. That factory creates an
 * injector that uses reflection to call the screen's setViewModelFactory with the Application's
 * AndroidViewModelFactory. Each call of injectorFactories builds a new map, and all its entries
 * share the one factory made in that call.
 */
package com.zenrivio.activities.identity

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import dagger.android.AndroidInjector
import javax.inject.Provider

/**
 * The injector factories of the identity screens that call AndroidSupportInjection.inject, by
 * class name (written by hand: no annotation processor runs in this build). Each injector sets
 * the screen's `@Inject viewModelFactory` to the Application's ViewModel factory: every identity
 * ViewModel has an (Application) constructor.
 */
object IdentityInjectorModule {

    /**
     * Prefix that turns each relative name below into a fully qualified class name. It ends with a
     * dot, so entries start without one.
     */
    private const val PACKAGE = "com.zenrivio.activities.identity."

    /**
     * Names relative to PACKAGE. A screen not listed here gets no entry in the map. Base classes
     * are listed too, so they also get a key.
     */
    private val INJECTED_SCREENS = listOf(
        "additionalelements.add.DWAddEmailFragment",
        "additionalelements.add.DWAddPhoneNumberFragment",
        "additionalelements.add.DWAddPassportFragment",
        "additionalelements.add.DWAddSSNFragment",
        "additionalelements.add.DWAddCreditCardFragment",
        "additionalelements.add.DWAddDriversLicenseFragment",
        "additionalelements.add.DWAddHealthIdFragment",
        "additionalelements.add.DWAddDobFragment",
        "additionalelements.add.DWAddBankAccountFragment",
        "additionalelements.add.DWBaseAddFragment",
        "additionalelements.edit.DWBaseEditFragment",
        "additionalelements.edit.DWEditCreditCardFragment",
        "additionalelements.edit.DWEditHealthIdFragment",
        "additionalelements.edit.DWEditPassportFragment",
        "additionalelements.edit.DWEditPhoneFragment",
        "additionalelements.edit.DWEditSSNFragment",
        "additionalelements.assetlist.DWBaseAssetListFragment",
        "additionalelements.assetlist.DWBankAccountListFragment",
        "additionalelements.assetlist.DWCreditCardListFragment",
        "additionalelements.assetlist.DWDobListFragment",
        "additionalelements.assetlist.DWDriversLicenceListFragment",
        "additionalelements.assetlist.DWHealthIdListFragment",
        "additionalelements.assetlist.DWIndividualBreachDetailsFragment",
        "additionalelements.assetlist.EmailBreachDetailsFragment",
        "additionalelements.assetlist.DWPassportListFragment",
        "additionalelements.assetlist.DWPhoneNoListFragment",
        "additionalelements.assetlist.DWSSNListFragment",
        "additionalelements.assetlist.DWEmailListFragment",
        "additionalelements.breachlist.DWBaseBreachList",
        "additionalelements.monitoredlist.DWBankAccountBreachListFragment",
        "additionalelements.monitoredlist.DWCreditCardBreachList",
        "additionalelements.monitoredlist.DWDobBreachListFragment",
        "additionalelements.monitoredlist.DWDriversLicenseBreachListFragment",
        "additionalelements.monitoredlist.DWEmailBreachListFragment",
        "additionalelements.monitoredlist.DWHealthIdBreachListFragment",
        "additionalelements.monitoredlist.DWPassportBreachListFragment",
        "additionalelements.monitoredlist.DWPhoneBreachListFragment",
        "additionalelements.monitoredlist.DWSSNBreachListFragment",
        "dialogs.ChangePrimaryEmailDialog",
        "fragments.DWBreachHistoryFragment",
        "fragments.DWBreachOverviewListFragment",
        "fragments.DWPhoneOTPVerificationFragment",
        "fragments.EmailOTPVerificationFragmentWithEinstein",
        "fragments.MonitoredInfoFragment"
    )

    /**
     * Lets Java callers write IdentityInjectorModule.injectorFactories(app) without going through
     * INSTANCE.
     */
    @JvmStatic
    fun injectorFactories(application: Application): Map<String, Provider<AndroidInjector.Factory<*>>> {
        // One factory for all screens: whatever instance it is asked for, it returns a new
        // ViewModelFactoryInjector bound to this application.
        val factory = AndroidInjector.Factory<Any> { ViewModelFactoryInjector(application) }
        // Keys are full class names, e.g. PACKAGE + "dialogs.ChangePrimaryEmailDialog" gives
        // "com.zenrivio.activities.identity.dialogs.ChangePrimaryEmailDialog". If a name were
        // listed twice, associate would keep only the last pair.
        return INJECTED_SCREENS.associate { PACKAGE + it to Provider<AndroidInjector.Factory<*>> { factory } }
    }

    /** The members injector: sets viewModelFactory through its setter. */
    private class ViewModelFactoryInjector(private val application: Application) : AndroidInjector<Any> {
        /**
         * Accepts any object: the setter is looked up at run time on the instance's own class.
         */
        override fun inject(instance: Any) {
            // getMethod finds public methods only, inherited ones included, and it needs the exact
            // parameter type ViewModelProvider.Factory. A class without that setter makes this
            // call throw NoSuchMethodException. getInstance returns the application's single
            // shared AndroidViewModelFactory.
            instance.javaClass.getMethod("setViewModelFactory", ViewModelProvider.Factory::class.java)
                .invoke(instance, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
        }
    }
}
