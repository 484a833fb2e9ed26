/*
 * Named int constants holding Android resource identifiers. As static final ints they are
 * compile-time constants, so callers inline their values and must be recompiled if a value
 * changes.
 */
package app.res;

public final class ResourceIds {
	public static final int abc_action_bar_embed_tabs = 2131034112;
	public static final int abc_allow_stacked_button_bar = 2131034113;
	public static final int abc_config_actionMenuItemAllCaps = 2131034114;
	public static final int config_materialPreferenceIconSpaceReserved = 2131034116;
	public static final int isNightMode = 2131034121;
	public static final int isTablet = 2131034122;
	public static final int mtrl_btn_textappearance_all_caps = 2131034125;
}
