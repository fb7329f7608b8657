package com.collections.mobile.data

/**
 * A phone found while searching: its Nearby endpoint id and the name it advertises.
 */
data class NearbyPhone(val id: String, val name: String)
