/* Stand-in for the HTTP client library's request annotations (com.bytedance.retrofit2.http). */
package com.bytedance.retrofit2.http

/** GET this path, relative to the base URL. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class GET(val value: String)

/** POST this path, relative to the base URL. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class POST(val value: String)

/** A query parameter; a null value is left out. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Query(val value: String)

/** The request body, sent as JSON. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Body

/** When true, the common parameters (the signed-in user's unique id) are added to the query. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class AddCommonParam
