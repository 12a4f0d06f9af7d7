package org.lansaza.app

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens that belong to the store version (AdsActivity shows its banner on it).
 */
abstract class MarketActivity : AppCompatActivity()
