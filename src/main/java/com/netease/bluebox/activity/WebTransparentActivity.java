/*
 * Separate activity class for transparent web pages that inherits all of its behaviour from
 * WebActivity.
 */
package com.netease.bluebox.activity;

public class WebTransparentActivity extends WebActivity {

}
