/*
 * Declares seventeen action kinds as plain constants, with no fields or methods.
 */
package com.lorrelin.suites.server.purchase;

public enum ActionType {
    /**
     * Reordering these constants changes their ordinal() values and compareTo results.
     */
    LUCKPERMS_TEMPORARY,
    LUCKPERMS_PERMANENT,
    ECONOMY,
    KIT,
    PROTECTION_STONE,
    TEMPORARY_PERMISSION,
    SFMASTER_PASS,
    SFMASTER_GUIDE,
    SLIMEFUN_RESEARCH,
    POWER,
    WEAPON,
    AURA,
    COSMETIC,
    NOTIFICATION,
    ANNOUNCEMENT,
    MANUAL,
    CONSOLE_COMMAND
}
