/*
 * Describes one audio track by its indices, language, label and selection state.
 */
package com.example.watnient.ui.components

data class AudioTrackInfo(
    val index: Int,
    val groupIndex: Int,
    val language: String,
    val label: String,
    val isSelected: Boolean
)
