/*
 * Starts the app's Compose UI. On a fresh launch it shows a brand splash image, decoded off the
 * main thread, for a fixed delay, then switches to the main collections screen. A shared view
 * model is told whether the app is started, and its UI state supplies the theme appearance used by
 * both screens.
 */
package com.collections.mobile

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.collections.mobile.ui.BrandSplash
import com.collections.mobile.ui.CollectionViewModel
import com.collections.mobile.ui.CollectionsApp
import com.collections.mobile.ui.theme.CollectionsTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val showBrandSplash = rememberSaveable {
                // Only a fresh start shows the brand splash; recreation from saved state skips it.
                mutableStateOf(savedInstanceState == null)
            }
            // Re-runs whenever the splash flag changes; once the splash is hidden the bitmap is
            // set back to null, and a failed decode also leaves it null.
            val splashImage by produceState<ImageBitmap?>(
                initialValue = null,
                showBrandSplash.value,
            ) {
                value = if (!showBrandSplash.value) {
                    null
                } else {
                    // Decoding a resource is blocking work, so it runs on the IO dispatcher
                    // instead of the main thread.
                    withContext(Dispatchers.IO) {
                        BitmapFactory.decodeResource(resources, R.drawable.blue_agentic)
                            ?.asImageBitmap()
                    }
                }
            }
            // Hide the brand splash after a fixed delay.
            LaunchedEffect(showBrandSplash.value) {
                if (showBrandSplash.value) {
                    delay(BrandSplashDurationMs)
                    // Flipping the saved flag swaps the screen and lets the splash bitmap be
                    // released.
                    showBrandSplash.value = false
                }
            }
            val model: CollectionViewModel = viewModel()
            // Marks the model active on start and inactive on stop or when this effect leaves
            // composition.
            LifecycleStartEffect(model) {
                model.setAppActive(true)
                onStopOrDispose { model.setAppActive(false) }
            }
            val state by model.uiState.collectAsStateWithLifecycle()
            CollectionsTheme(appearance = state.appearance) {
                if (showBrandSplash.value) {
                    BrandSplash(splashImage)
                } else {
                    CollectionsApp(model)
                }
            }
        }
    }
}

/**
 * The splash stays for 1.8 seconds.
 */
private const val BrandSplashDurationMs = 1_800L
