/*
 * Classifies an event's timing as past, active or upcoming.
 */
package com.evvinex.diary.ui.native_

enum class EventPhase { PAST, ACTIVE, UPCOMING }
