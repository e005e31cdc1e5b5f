/*
 * User account fields; every field has a default, and expiry and package id may be null.
 */
package com.example.watnient.models

data class UserInfo(
    val id: Int = 0,
    val username: String = "",
    val display_name: String = "",
    val package_name: String = "",
    val active: Boolean = true,
    val expires_at: String? = null,
    val package_id: Int? = null
)
