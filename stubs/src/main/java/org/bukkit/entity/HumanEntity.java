// Stand-in for Paper's org.bukkit.entity.HumanEntity: whoever clicks in or closes an inventory.
package org.bukkit.entity;

public interface HumanEntity {
}
