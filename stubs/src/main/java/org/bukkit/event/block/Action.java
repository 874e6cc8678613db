// Stand-in for Paper's org.bukkit.event.block.Action: the two block clicks the console can make.
package org.bukkit.event.block;

/**
 * Paper also has the air clicks and PHYSICAL.
 */
public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK }
