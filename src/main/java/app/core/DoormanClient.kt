/*
 * Queues a background request to DoormanService carrying the server URL, credentials, user agent
 * and the service name-to-version map, and relays update notifications to every registered
 * listener. Building a client stores it in the companion's instance field, so the latest one
 * constructed is reachable there.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import com.telteno.doorman.DoormanService

class DoormanClient(
    private val context: Context,
    private val services: HashMap<String, Int>,
    private val doormanUrl: String,
    private val userAgent: String,
    private val simpleUsername: String,
    private val simplePassword: String
) {
    val listeners: MutableList<ServiceListener> = ArrayList()

    fun notifyListeners(v: String?) {
        for (l in listeners) l.onServicesUpdated(v)
    }

    fun fetchServiceInformation() = JobIntentService.enqueueWork(
        context,
        DoormanService::class.java,
        9000,
        Intent(context, DoormanService::class.java).apply {
            action = "action_get_service_information"
            putExtra("key_doorman_url", doormanUrl)
            putExtra("key_simple_username", simpleUsername)
            putExtra("key_simple_password", simplePassword)
            putExtra("key_user_agent", userAgent)
            // Names and versions go as two parallel arrays read from the same HashMap, whose keys
            // and values iterate in matching order, so index i of one pairs with index i of the
            // other.
            putExtra("key_service_names", services.keys.toTypedArray())
            putExtra("key_service_versions", services.values.toIntArray())
        }
    )

    companion object {
        @JvmField
        var instance : DoormanClient? = null
        @JvmField
        var serviceRegistry: CcrFacade? = null
    }

    init {
        instance = this
    }
}
