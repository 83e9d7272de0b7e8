/*
 * Starts the app's activity, drawing edge to edge behind the system bars and showing the Compose
 * app inside its theme.
 */
package com.obnevio.mcinsight

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { McInsightTheme { McInsightApp() } }
    }
}
