/*
 * The service name used in anonymous correlation IDs and passed to the auth API client.
 */
@file:JvmName("CorrelationIdProviderKt")

package se.norsazo.duo.http

internal const val SERVICE_NAME = "duo-android"
