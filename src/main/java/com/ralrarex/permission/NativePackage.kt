package com.ralrarex.permission

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.ralrarex.rn.SchemaHandleModule
import com.ralrarex.rn.SharedStorage

/**
 * Registers AlarmPermission, SharedStorage and SchemaHandleModule with React Native and provides
 * no view managers.
 */
class NativePackage : ReactPackage {
    /**
     * ReactPackage does not declare this, and JavaScript looks modules up by their own getName,
     * not this one.
     */
    fun getName(): String {
        return "NativePackage"
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }

    /**
     * Each ReactApplicationContext gets its own instance of each module.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Define a list of all your extra native modules
        return listOf(AlarmPermission(reactContext), SharedStorage(reactContext), SchemaHandleModule(reactContext))
    }
}
