// Stand-in for Paper's org.bukkit.block.BlockState: a snapshot of a block, written back by update.
package org.bukkit.block;

public class BlockState {

    final Block block;

    BlockState(Block block) {
        this.block = block;
    }
}
