/*
 * Holds one picture record; every field, coordinates included, is a String.
 */
package com.peltanex.data

data class Photo(
    val id: String,
    val picID: String,
    val picName: String,
    val picUrl: String,
    val mandatory: String,
    val storagePath: String,
    val lat: String,
    val lon: String
)
