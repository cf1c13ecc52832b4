/*
 * Base type for suite modules: a subclass is constructed with the plugin that loads it, which
 * stays in plugin, and implements the enable and disable hooks.
 */
package com.lorrelin.suites.core.module;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base de los módulos de la suite: cada módulo recibe el plugin que lo carga y
 * se activa y desactiva con él.
 */
public abstract class AbstractSuiteModule {

    protected final JavaPlugin plugin;

    /**
     * @param id   identificador corto del módulo (p. ej. {@code cosmetics_armor})
     * @param name nombre legible del módulo
     */
    protected AbstractSuiteModule(JavaPlugin plugin, String id, String name) {
        this.plugin = plugin;
    }

    public abstract void onEnable();

    public abstract void onDisable();
}
