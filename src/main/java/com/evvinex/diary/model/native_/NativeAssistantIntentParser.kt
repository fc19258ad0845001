/*
 * Turns an assistant JSON response into a NativeAssistantIntent. Fields come from the nested
 * "intent" object when there is one, and from the response itself otherwise. The "type" string
 * picks the variant. Paired types share one branch and set their flag by comparing against the
 * exact type.
 */
package com.evvinex.diary.model.native_

import org.json.JSONObject

object NativeAssistantIntentParser {
  fun parse(response: JSONObject): NativeAssistantIntent {
    // optJSONObject returns null when "intent" is missing or is not an object, so a flat response
    // still parses.
    val payload = response.optJSONObject("intent") ?: response
    // A missing type gives "" and falls into the else branch. "lesson_open" and "account_open"
    // become Navigate to fixed sections. "subscription_disable" gives enabled = false. Missing
    // string fields become "", count defaults to 0 and audience defaults to "student".
    return when (payload.optString("type")) {
      "navigate" -> NativeAssistantIntent.Navigate(payload.optString("section"))
      "theme" -> NativeAssistantIntent.Theme(payload.optString("theme"))
      "lesson_open" -> NativeAssistantIntent.Navigate("lesson_add")
      "account_open" -> NativeAssistantIntent.Navigate("account")
      "student_add" -> NativeAssistantIntent.AddStudent(payload.optString("name"), payload.optString("email"))
      "student_delete" -> NativeAssistantIntent.DeleteStudent(payload.optString("target"))
      "student_social_set", "student_social_clear" ->
        NativeAssistantIntent.SocialLink(
          target = payload.optString("target"),
          provider = payload.optString("provider"),
          audience = payload.optString("audience", "student"),
          link = payload.optString("link"),
          clear = payload.optString("type") == "student_social_clear",
        )
      "lesson_add" -> NativeAssistantIntent.AddLesson(
        target = payload.optString("target"),
        book = payload.optString("book"),
        dateText = payload.optString("dateText"),
        homework = payload.optString("homework"),
        stoppedAt = payload.optString("stop"),
        gameLinks = payload.optString("gameLinks"),
      )
      "subscription_add" -> NativeAssistantIntent.AddSubscription(
        target = payload.optString("target"),
        count = payload.optInt("count", 0),
        dateText = payload.optString("dateText"),
        note = payload.optString("note"),
      )
      "subscription_enable", "subscription_disable" ->
        NativeAssistantIntent.ToggleSubscription(
          target = payload.optString("target"),
          enabled = payload.optString("type") == "subscription_enable",
        )
      "legacy_schedule" -> NativeAssistantIntent.LegacySchedule(payload.optString("normalizedText"))
      else -> NativeAssistantIntent.Unsupported(payload.optString("reply").ifBlank { "Команда пока не поддерживается в приложении." })
    }
  }
}
