/*
 * The app's screen, opened by the launcher and by the punch reminder's content and full-screen
 * intents (extra "payload").
 */
package com.raldania.app

import android.app.Activity

class MainActivity : Activity()
