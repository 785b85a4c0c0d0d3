/*
 * Calls the catalog client directly through the app graph, without the UI, and checks its answers
 * against the stub's seeded courses and media. ok and code unwrap ApiResult by cast, so an
 * unexpected variant fails with ClassCastException.
 */
package com.talvalix.studio

import com.talvalix.core.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest : AppTest() {
    private fun <T> ok(call: suspend () -> ApiResult<T>) = (runBlocking { call() } as ApiResult.Ok).data
    private fun code(call: suspend () -> ApiResult<*>) = (runBlocking { call() } as ApiResult.Err).code

    @Test
    fun queryAndCategoryNarrowTheList() {
        // Sorting by "rating" gives descending order (4.9, 4.6, 4.2), and the unpublished draft
        // never appears.
        val titles = { q: String?, cat: String? -> ok { graph.catalog.courses(q, cat, "rating") }.map { it.title } }
        // The stub matches titles ignoring case, so "KOTLIN" finds only Kotlin Basics.
        assertEquals(listOf("Kotlin Basics"), titles("KOTLIN", null))
        assertEquals(listOf("Watercolor Skies"), titles(null, "Art"))
        // The stub matches titles by substring, and no seeded title holds three spaces. This
        // therefore passes only if the client leaves out or trims a blank query.
        assertEquals(listOf("Compose in Depth", "Kotlin Basics", "Watercolor Skies"), titles("   ", null))
        // Distinct categories of published courses, sorted.
        assertEquals(listOf("Art", "Programming"), ok { graph.catalog.categories() })
        assertEquals("Compose in Depth", ok { graph.catalog.recommendations() }.first().title)
        // kotlin-basics is seeded with one module, "Getting started".
        assertEquals("Getting started", ok { graph.catalog.detail("kotlin-basics") }.syllabus.single().title)
    }

    @Test
    fun unknownSlugAndNonPreviewMediaAreRefused() {
        assertEquals(404, code { graph.catalog.detail("no-such-course") })
        // v2 is seeded without the preview flag, so the stub refuses it with 403. v1 is a preview,
        // and its URL is built from the request's Host header.
        assertEquals(403, code { graph.catalog.previewPlayback("v2") })
        assertEquals(true, ok { graph.catalog.previewPlayback("v1") }.url.endsWith("/stream/v1/index.m3u8"))
    }
}
