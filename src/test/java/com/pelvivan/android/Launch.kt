package com.pelvivan.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (mvn -q test -Dtest=Launch): Robolectric, the host here, launches MainActivity as the
 * launcher does once the first run's prompts granted location, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        println("MainActivity shows: " + startShop().get().web().lastLoadedUrl)
    }
}
