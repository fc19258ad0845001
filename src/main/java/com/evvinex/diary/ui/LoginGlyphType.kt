/*
 * Names three login glyph kinds: person, lock and shield.
 */
package com.evvinex.diary.ui

private enum class LoginGlyphType {
    Person,
    Lock,
    Shield,
}
