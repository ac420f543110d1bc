/*
 * Hooks into the AppMeasurement library through reflection and forwards its events to core.
 * isEnabled loads the AppMeasurement class through the class loader taken from core, gets its
 * instance, and registers a dynamic proxy of its OnEventListener interface whose calls all land in
 * invoke; every step that fails calls Assertions.report() and makes isEnabled return false. invoke
 * builds JSON from an event's name and bundle with buildEventJson and passes it to core with the
 * "$A$:" prefix. core is the only state.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import com.crashlytics.android.core.CrashlyticsCore
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.json.JSONException
import org.json.JSONObject

/**
 * The no-argument constructor is private, so every instance comes from the constructor taking core
 * and the lateinit core is set before any method reads it.
 */
class AppMeasurementListener private constructor() : Enablable, InvocationHandler {
    private lateinit var core: CrashlyticsCore

    @SuppressLint("PrivateApi")
    override fun isEnabled(): Boolean {
        val clazz = findClass("com.google.android.gms.measurement.AppMeasurement")
        if (null == clazz) {
            Assertions.report()
            return false
        }
        val instance = getMeasurementInstance(clazz)
        if (null == instance) {
            Assertions.report()
            return false
        }
        return invokeRegistration(clazz, instance, "registerOnMeasurementEventListener")
    }

    private fun findClass(name: String): Class<*>? {
        try {
            // Any exception, such as a ClassNotFoundException when the measurement library is not
            // in the app, yields null.
            return core.ॱॱ.classLoader.loadClass(name)
        } catch (ignore: Exception) {
            return null
        }
    }

    private fun getMeasurementInstance(clazz: Class<*>): Any? {
        // Returns null on any reflection failure, so a missing or incompatible AppMeasurement
        // shows up as the null check in isEnabled rather than as a thrown exception.
        try {
            return clazz.getDeclaredMethod("getInstance", Context::class.java).invoke(clazz, core.ॱॱ)
        } catch (e: Exception) {
            Assertions.report()
            return null
        }
    }

    /**
     * Any failure is reported and yields false, so isEnabled only returns true after the
     * register call succeeded.
     */
    private fun invokeRegistration(clazz: Class<*>, instance: Any, methodName: String): Boolean {
        // The $ selects the nested OnEventListener interface and is escaped so Kotlin doesn't read
        // it as a string template.
        val listenerClass = findClass("com.google.android.gms.measurement.AppMeasurement\$OnEventListener")
        if (null == listenerClass) {
            Assertions.report()
            return false
        }
        try {
            val registerMethod = clazz.getDeclaredMethod(methodName, listenerClass)
            // The proxy routes every listener callback to invoke on this object, and is built
            // with the same class loader that resolved listenerClass.
            registerMethod.invoke(instance, Proxy.newProxyInstance(core.ॱॱ.classLoader, arrayOf(listenerClass), this))
            return true
        } catch (m: NoSuchMethodException) {
            Assertions.report()
            return false
        } catch (i: InvocationTargetException) {
            Assertions.report()
            return false
        } catch (i: IllegalAccessException) {
            Assertions.report()
            return false
        }

    }

    private fun buildEventJson(eventName: String?, bundle: Bundle): String {
        val json = JSONObject()
        val params = JSONObject()
        // Every bundle entry is copied under its own key; an empty bundle gives an empty
        // parameters object.
        for (key in bundle.keySet()) {
            params.put(key, bundle.get(key))
        }
        json.put("name", eventName)
        json.put("parameters", params)
        return json.toString()
    }

    constructor(core: CrashlyticsCore) : this() {
        this.core = core
    }

    // Forwards measurement events, except those from crash origin, to the Crashlytics log.
    override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
        // Exactly four arguments are expected; any other count means the listener interface is
        // not the one this handler was written for, so failing loudly beats misreading
        // positions.
        if (args?.size != 4) {
            throw RuntimeException("Unexpected AppMeasurement.OnEventListener signature")
        }
        // Positions 0 to 2 are read as origin, name and bundle and the fourth is unused; a value
        // of another type makes the cast throw a ClassCastException.
        val origin = args?.get(0) as String?
        val name = args?.get(1) as String?
        val params = args?.get(2) as Bundle?
        if (origin == null || origin == "crash") return null
        try {
            // The "$A$:" prefix is followed by JSON such as {"name":"x","parameters":{"k":1}};
            // params is force-unwrapped, so a null bundle throws rather than logging.
            core.ˊ("CrashlyticsCore", "\$A\$:" + buildEventJson(name, params!!))
        } catch (e: JSONException) {
            Assertions.report()
        }

        // Every path that doesn't throw returns null.
        return null
    }
}
