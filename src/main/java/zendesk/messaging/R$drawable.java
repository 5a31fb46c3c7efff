/*
 * Holds integer identifiers for drawable resources, one public static final int per drawable name,
 * for code that hands a drawable ID to Android resource and view APIs. The class has no methods
 * and no state beyond these constants, so there is no call order to respect. Every initializer is
 * a constant expression, so the Java compiler copies each value into any class that reads it. A
 * class compiled against one value keeps that value until it is recompiled, even if the number
 * here changes. Names appear in alphabetical order, and the values rise strictly in that same
 * order, so no two constants share a value.
 */
package zendesk.messaging;

/**
 * Declared final and holding only static members, so callers read each field through the class
 * name without creating an instance. Because the field values are constant variables, they can
 * also serve as case labels in a switch statement.
 */
public final class R$drawable {
    /**
     * This is the lowest value in the class. Treat each value as an opaque identifier and compare
     * values only for equality. Adding one to this field gives 2131230765, which happens to match
     * the next field, but that neighbour relation fails wherever the sequence skips numbers.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230764;
    public static final int abc_action_bar_item_background_material = 2131230765;
    public static final int abc_btn_borderless_material = 2131230766;
    public static final int abc_btn_check_material = 2131230767;
    public static final int abc_btn_check_material_anim = 2131230768;
    /**
     * The two entries ending in _000 and _015 take consecutive values, 2131230769 and 2131230770.
     * The radio pair a few fields below follows the same pattern with 2131230775 and 2131230776.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230769;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230770;
    public static final int abc_btn_colored_material = 2131230771;
    public static final int abc_btn_default_mtrl_shape = 2131230772;
    public static final int abc_btn_radio_material = 2131230773;
    public static final int abc_btn_radio_material_anim = 2131230774;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230775;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230776;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230777;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230778;
    public static final int abc_cab_background_internal_bg = 2131230779;
    public static final int abc_cab_background_top_material = 2131230780;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230781;
    public static final int abc_control_background_material = 2131230782;
    public static final int abc_dialog_material_background = 2131230783;
    public static final int abc_edit_text_material = 2131230784;
    public static final int abc_ic_ab_back_material = 2131230785;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230786;
    public static final int abc_ic_clear_material = 2131230787;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230788;
    public static final int abc_ic_go_search_api_material = 2131230789;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230790;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230791;
    public static final int abc_ic_menu_overflow_material = 2131230792;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230793;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230794;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230795;
    public static final int abc_ic_search_api_material = 2131230796;
    public static final int abc_ic_voice_search_api_material = 2131230797;
    public static final int abc_item_background_holo_dark = 2131230798;
    public static final int abc_item_background_holo_light = 2131230799;
    public static final int abc_list_divider_material = 2131230800;
    public static final int abc_list_divider_mtrl_alpha = 2131230801;
    public static final int abc_list_focused_holo = 2131230802;
    public static final int abc_list_longpressed_holo = 2131230803;
    public static final int abc_list_pressed_holo_dark = 2131230804;
    public static final int abc_list_pressed_holo_light = 2131230805;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230806;
    public static final int abc_list_selector_background_transition_holo_light = 2131230807;
    public static final int abc_list_selector_disabled_holo_dark = 2131230808;
    public static final int abc_list_selector_disabled_holo_light = 2131230809;
    public static final int abc_list_selector_holo_dark = 2131230810;
    public static final int abc_list_selector_holo_light = 2131230811;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230812;
    public static final int abc_popup_background_mtrl_mult = 2131230813;
    public static final int abc_ratingbar_indicator_material = 2131230814;
    public static final int abc_ratingbar_material = 2131230815;
    public static final int abc_ratingbar_small_material = 2131230816;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230817;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230818;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230819;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230820;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230821;
    public static final int abc_seekbar_thumb_material = 2131230822;
    public static final int abc_seekbar_tick_mark_material = 2131230823;
    public static final int abc_seekbar_track_material = 2131230824;
    public static final int abc_spinner_mtrl_am_alpha = 2131230825;
    public static final int abc_spinner_textfield_background_material = 2131230826;
    /**
     * The sequence skips here: the previous field holds 2131230826 and this one holds 2131230829.
     * No constant in this class holds 2131230827 or 2131230828.
     */
    public static final int abc_switch_thumb_material = 2131230829;
    public static final int abc_switch_track_mtrl_alpha = 2131230830;
    public static final int abc_tab_indicator_material = 2131230831;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230832;
    public static final int abc_text_cursor_material = 2131230833;
    /**
     * The sequence skips again, from 2131230833 to 2131230837, leaving three values unused by any
     * field here.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131230837;
    public static final int abc_textfield_default_mtrl_alpha = 2131230838;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230839;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230840;
    public static final int abc_textfield_search_material = 2131230841;
    public static final int abc_vector_test = 2131230842;
    /**
     * The jump from 2131230842 to 2131230848 leaves five values with no field in this class.
     */
    public static final int avd_hide_password = 2131230848;
    public static final int avd_show_password = 2131230849;
    /**
     * The fourteen fields with the belvedere_ prefix run without a gap, from 2131230852 up to
     * 2131230865.
     */
    public static final int belvedere_fam_icon_add = 2131230852;
    public static final int belvedere_fam_icon_add_file = 2131230853;
    public static final int belvedere_fam_icon_close = 2131230854;
    public static final int belvedere_fam_icon_send = 2131230855;
    public static final int belvedere_ic_camera = 2131230856;
    public static final int belvedere_ic_camera_black = 2131230857;
    public static final int belvedere_ic_check_bg = 2131230858;
    public static final int belvedere_ic_check_circle = 2131230859;
    public static final int belvedere_ic_close = 2131230860;
    public static final int belvedere_ic_collections = 2131230861;
    public static final int belvedere_ic_file = 2131230862;
    public static final int belvedere_ic_image = 2131230863;
    public static final int belvedere_round_corner_background = 2131230864;
    public static final int belvedere_toolbar_shadow = 2131230865;
    /**
     * The values jump from 2131230865 to 2131230905. The eight btn_ fields that follow then run
     * consecutively up to 2131230912.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230905;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230906;
    public static final int btn_checkbox_unchecked_mtrl = 2131230907;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230908;
    public static final int btn_radio_off_mtrl = 2131230909;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230910;
    public static final int btn_radio_on_mtrl = 2131230911;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230912;
    /**
     * There is a large jump here, from 2131230912 to 2131231226. The five design_ fields that
     * follow take consecutive values through 2131231230.
     */
    public static final int design_fab_background = 2131231226;
    public static final int design_ic_visibility = 2131231227;
    public static final int design_ic_visibility_off = 2131231228;
    public static final int design_password_eye = 2131231229;
    public static final int design_snackbar_background = 2131231230;
    public static final int ic_clock_black_24dp = 2131231367;
    /**
     * This field shares the ic_ prefix with the one above it but does not sit next to it in value.
     * The previous field holds 2131231367 and this one holds 2131231488, a difference of 121.
     */
    public static final int ic_keyboard_black_24dp = 2131231488;
    /**
     * The four ic_mtrl_ fields run consecutively, from 2131231520 to 2131231523.
     */
    public static final int ic_mtrl_checked_circle = 2131231520;
    public static final int ic_mtrl_chip_checked_black = 2131231521;
    public static final int ic_mtrl_chip_checked_circle = 2131231522;
    public static final int ic_mtrl_chip_close_circle = 2131231523;
    /**
     * The ten fields with the material_ prefix run consecutively, from 2131231743 to 2131231752.
     */
    public static final int material_cursor_drawable = 2131231743;
    public static final int material_ic_calendar_black_24dp = 2131231744;
    public static final int material_ic_clear_black_24dp = 2131231745;
    public static final int material_ic_edit_black_24dp = 2131231746;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231747;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231748;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231749;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231750;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231751;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231752;
    /**
     * The mtrl_ fields are not contiguous. They start at 2131231775, and the sequence breaks twice
     * further down.
     */
    public static final int mtrl_dialog_background = 2131231775;
    public static final int mtrl_dropdown_arrow = 2131231776;
    public static final int mtrl_ic_arrow_drop_down = 2131231777;
    public static final int mtrl_ic_arrow_drop_up = 2131231778;
    public static final int mtrl_ic_cancel = 2131231779;
    /**
     * The previous field holds 2131231779 and this one holds 2131231783, so 2131231780 through
     * 2131231782 have no field here.
     */
    public static final int mtrl_ic_error = 2131231783;
    public static final int mtrl_navigation_bar_item_background = 2131231785;
    public static final int mtrl_popupmenu_background = 2131231786;
    /**
     * This field holds 2131231800, fourteen above the previous field's 2131231786. The navigation
     * and notification fields then continue without a gap through 2131231814.
     */
    public static final int mtrl_tabs_default_indicator = 2131231800;
    public static final int navigation_empty_icon = 2131231801;
    public static final int notification_action_background = 2131231803;
    public static final int notification_bg = 2131231804;
    public static final int notification_bg_low = 2131231805;
    public static final int notification_bg_low_normal = 2131231806;
    public static final int notification_bg_low_pressed = 2131231807;
    public static final int notification_bg_normal = 2131231808;
    public static final int notification_bg_normal_pressed = 2131231809;
    public static final int notification_icon_background = 2131231810;
    public static final int notification_template_icon_bg = 2131231811;
    public static final int notification_template_icon_low_bg = 2131231812;
    public static final int notification_tile_bg = 2131231813;
    public static final int notify_panel_notification_icon_bg = 2131231814;
    /**
     * The two tooltip_ fields hold 2131231874 and 2131231875, sixty above the last notification
     * field.
     */
    public static final int tooltip_frame_dark = 2131231874;
    public static final int tooltip_frame_light = 2131231875;
    /**
     * From here to the end of the class, the thirty-one zui_ fields occupy every value from
     * 2131231976 to 2131232006 without a gap. Within this group, subtracting 2131231976 from a
     * value gives its position counting from zero. For example, zui_ic_send at 2131232001 sits at
     * position 25.
     */
    public static final int zui_avatar_bot_default = 2131231976;
    public static final int zui_avd_typing_indicator = 2131231977;
    public static final int zui_background_agent_cell = 2131231978;
    public static final int zui_background_attachments_indicator_counter = 2131231979;
    public static final int zui_background_cell_errored = 2131231980;
    public static final int zui_background_cell_file = 2131231981;
    public static final int zui_background_cell_options_content = 2131231982;
    public static final int zui_background_cell_options_footer = 2131231983;
    public static final int zui_background_composer_disabled = 2131231984;
    public static final int zui_background_composer_inactive = 2131231985;
    public static final int zui_background_composer_pressed = 2131231986;
    public static final int zui_background_composer_selected = 2131231987;
    public static final int zui_background_end_user_cell = 2131231988;
    public static final int zui_background_progressbar = 2131231989;
    public static final int zui_background_response_option = 2131231990;
    public static final int zui_background_response_option_selected = 2131231991;
    public static final int zui_background_supplementary_label = 2131231992;
    public static final int zui_background_typing_indicator_dot = 2131231993;
    public static final int zui_cell_option_background = 2131231994;
    public static final int zui_composer = 2131231995;
    public static final int zui_ic_article = 2131231996;
    public static final int zui_ic_attach_file = 2131231997;
    public static final int zui_ic_back = 2131231998;
    public static final int zui_ic_default_avatar_16 = 2131231999;
    public static final int zui_ic_insert_drive_file = 2131232000;
    public static final int zui_ic_send = 2131232001;
    public static final int zui_ic_status_fail = 2131232002;
    public static final int zui_ic_status_pending = 2131232003;
    public static final int zui_ic_status_sent = 2131232004;
    public static final int zui_shadow_toolbar = 2131232005;
    /**
     * This is the highest value in the class. Because of the gaps above, a range test between
     * 2131230764 and 2131232006 also accepts numbers that match no field, so membership checks
     * must compare against the fields themselves.
     */
    public static final int zui_view_stacked_response_options_divider = 2131232006;
}
