package com.mirabex.tunekast3.activities;

/**
 * The Nielsen opt-out page (content_url, from NielsenHelper.getOupOutUrl), shown like any in-app
 * web page under the content_title header. The menu shows a dialog instead when there is no URL.
 */
public class NielsenSetupActivity extends WebContentActivity {
}
