package com.talvalix.core.data

import com.talvalix.core.model.CourseDetail
import com.talvalix.core.model.CourseSummary
import com.talvalix.core.model.Playback
import com.talvalix.core.net.ApiResult
import com.talvalix.core.net.TalvaLixApi
import com.talvalix.core.net.safeApi

/** Catalog, categories and recommendations. */
class CatalogRepository(private val api: TalvaLixApi) {

    /** A blank query is sent as no query. */
    suspend fun courses(query: String?, category: String?, sort: String?): ApiResult<List<CourseSummary>> =
        safeApi { api.catalogCourses(query?.ifBlank { null }, category, sort) }

    /**
     * Categories are plain strings, not a model type, and take no filter, so every call requests
     * the full list.
     */
    suspend fun categories(): ApiResult<List<String>> = safeApi { api.categories() }

    /**
     * Unlike courses, this takes no query, category or sort, yet returns the same CourseSummary
     * list type.
     */
    suspend fun recommendations(): ApiResult<List<CourseSummary>> = safeApi { api.recommendations() }

    /** Course detail by slug. */
    suspend fun detail(slug: String): ApiResult<CourseDetail> = safeApi { api.courseDetail(slug) }

    /** Preview playback for a media item. */
    suspend fun previewPlayback(mediaId: String): ApiResult<Playback> =
        safeApi { api.previewPlayback(mediaId) }
}
