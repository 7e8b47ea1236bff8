/*
 * Integer resource identifiers kept as named constants.
 */
package lib.common.android.util;

public final class ResourceIds {
	public static final int abc_action_bar_embed_tabs = 0x7f050000;
	public static final int abc_allow_stacked_button_bar = 0x7f050001;
	public static final int abc_config_actionMenuItemAllCaps = 0x7f050002;
	public static final int elevation_shadow_view_emulate_parallel_light_default_value;

	static {
		// Assigned in a static block, this field is not a compile-time constant, so other classes
		// read it at run time.
		elevation_shadow_view_emulate_parallel_light_default_value = 0x7f050003;
	}
}
