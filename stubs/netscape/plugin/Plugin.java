/*
 * Stand-in for the browser's plug-in base class, which cannot be had here. RBSControl extends it
 * and calls none of its members, so it has none.
 */
package netscape.plugin;

public class Plugin
{
}
