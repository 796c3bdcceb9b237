// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: services that plug-ins provide to each other, such as Vault's Economy.
package org.bukkit.plugin;

public interface ServicesManager {
    /** The provider registered for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
