/*
 * Enumerates three social brands as constants private to this file.
 */
package com.evvinex.diary.ui

private enum class SocialBrand {
    Vk,
    Ok,
    Mail,
}
