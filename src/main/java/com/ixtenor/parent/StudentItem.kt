/*
 * Holds one bound student; campusName is nullable, and other fields are plain strings.
 */
package com.ixtenor.parent

data class StudentItem(
    val id: String,
    val name: String,
    val campusName: String?,
)
