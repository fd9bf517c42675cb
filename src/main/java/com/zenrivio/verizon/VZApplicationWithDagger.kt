/*
 * Builds the Dagger AppComponent when the process starts, injects this application, then registers
 * it as a process lifecycle observer. The injected DispatchingAndroidInjector is returned from
 * androidInjector(), so Android components are injected through this application's graph.
 */
package com.zenrivio.verizon

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.zenrivio.injection.AppComponent
import com.zenrivio.injection.AppComponentBuilder
import com.quavevex.suite.MMSApplication
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

open class VZApplicationWithDagger: MMSApplication(), LifecycleObserver, HasAndroidInjector {

    /**
     * Set by daggerAppComponents.inject(this) in onCreate; reading it before that throws because
     * it is lateinit.
     */
    @Inject
    lateinit var androidInjector: DispatchingAndroidInjector<Any>
    private lateinit var daggerAppComponents: AppComponent


    override fun onCreate() {

        daggerAppComponents = AppComponentBuilder.builder().application(this).build()

        // Injection runs before super.onCreate, so androidInjector is already populated when the
        // base class's onCreate executes.
        daggerAppComponents.inject(this)

        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    }

    override fun androidInjector(): AndroidInjector<Any> {
        return androidInjector
    }
}
