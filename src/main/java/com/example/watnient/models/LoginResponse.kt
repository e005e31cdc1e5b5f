/*
 * Carries the login token, user info and a package name defaulting empty.
 */
package com.example.watnient.models

data class LoginResponse(
    val token: String,
    val user: UserInfo,
    val package_name: String = ""
)
