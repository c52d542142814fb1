package net.evledex.ultinavi.util;

/**
 * Shows and hides the system UI on the activity that owns it. MainActivity only declares a field of
 * this type, so the class has no members.
 */
public abstract class SystemUiHider {
}
