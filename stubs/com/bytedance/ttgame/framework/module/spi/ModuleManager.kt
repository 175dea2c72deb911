/* Stand-in for the host framework's service registry, which no registry here serves. */
package com.bytedance.ttgame.framework.module.spi

object ModuleManager {
    private val services = HashMap<Class<*>, Any>()

    /** The host registers each service under the interface that modules ask for. */
    fun <T : Any> registerService(type: Class<T>, service: T) {
        services[type] = service
    }

    fun <T> getService(type: Class<T>): T? = type.cast(services[type])
}
