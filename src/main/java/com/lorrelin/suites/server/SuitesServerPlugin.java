/*
 * On enable, builds and registers the compensation module, then builds and enables the phantom
 * armor module; on disable, stops them in that same order.
 */
package com.lorrelin.suites.server;

import com.lorrelin.suites.server.compensation.CompensationModule;
import com.lorrelin.suites.server.cosmetics.PhantomArmorModule;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Clase principal del plugin: arranca el módulo de devoluciones y el de Armadura Fantasma.
 */
public final class SuitesServerPlugin extends JavaPlugin {

    /**
     * Both fields are set only in onEnable, and onDisable uses them without a null check, so
     * disabling assumes enabling ran to the end.
     */
    private CompensationModule compensationModule;
    private PhantomArmorModule phantomArmorModule;

    @Override
    public void onEnable() {
        compensationModule = new CompensationModule(this);
        compensationModule.register();
        phantomArmorModule = new PhantomArmorModule(this);
        phantomArmorModule.onEnable();
    }

    @Override
    public void onDisable() {
        // Hidden armor is shown again first, then open claim chests are saved and closed.
        phantomArmorModule.onDisable();
        compensationModule.shutdown();
    }
}
