package com.mirabex.tunekast3.activities;

/**
 * The local weather page, shown like any in-app web page. The menu fills lat and lon into
 * content_url before it opens this screen; content_title is the header.
 */
public class WeatherActivity extends WebContentActivity {
}
