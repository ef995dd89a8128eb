/*
 * Settings of the operations GUI.
 * Variables of your own, kept by the installer:
 * _user_links = {};
 */

_sos_lang = '';
_refresh_interval = 60;
_show_log_in_new_window = true;

