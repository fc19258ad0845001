/*
 * Injects a JavaScript program into a WebView page to adapt the diary web app for the Android
 * shell. The script marks the document with an android-native-app class and attribute, adds a
 * one-time stylesheet keyed on that class, and keeps web theme controls hidden as the DOM changes.
 * It then installs window.AndroidDiaryNativeBridge, which forwards calls to a window.DiaryNative
 * object whenever one exists. It also wires overlay closing on back, a pull-down refresh gesture,
 * native chrome visibility and a language report, and fires an android-native-ready event carrying
 * a small JSON payload. Everything past the bridge check runs once per page context, so a repeated
 * injection only reapplies the marking and hiding.
 */
package com.evvinex.diary.bridge

import android.webkit.WebView

import org.json.JSONObject

/**
 * Holds no state of its own; the only per-page state is the set of window properties the script
 * creates. The stylesheet matches only under html.android-native-app, so it has no effect until
 * the class is set. It hides theme switchers, docks and hero blocks, stretches the first child of
 * each modal backdrop to full width and 100dvh height, pads for safe-area insets, and sets form
 * controls to 16px. #modalList gets padding-bottom in two rules with the same selector and
 * !important, so the later safe-area rule wins.
 */
object BridgeScriptInjector {
    /**
     * Can be called again on the same page. The style element is added only when no element has id
     * __android_native_app_style, and the theme observer only when
     * window.__androidNativeThemeObserver is unset. The early return on an existing
     * AndroidDiaryNativeBridge stops a second run before listeners, the language report and the
     * ready event are added again. Body and head are each checked before use, so a run before body
     * exists adds no body class, and one without head adds no stylesheet.
     */
    fun inject(webView: WebView) {
        // JSONObject output is valid JSON and therefore also a valid JavaScript object literal, so
        // it is spliced unquoted into the script through Kotlin string interpolation and becomes
        // the detail of the android-native-ready event. The baseUrl matches the fallback that
        // getBaseUrl returns when no DiaryNative object is present, and voice and fileUpload are
        // fixed to true.
        val payload = JSONObject()
            .put("baseUrl", "https://diary.example/")
            .put("voice", true)
            .put("fileUpload", true)
            .toString()
        // The only interpolation in this raw string is payload; every other character reaches the
        // page as written. For pull-down refresh, touchstart records the finger's Y position and
        // whether the nearest scrollable ancestor has scrollTop of 8 or less; an ancestor counts
        // as scrollable when overflow-y is auto or scroll and its content is more than 6px taller
        // than its box. Touchend requests a refresh only after a downward move of at least 96px
        // with no overlay open and no text field focused. A drag from Y 100 to 220 (120px)
        // refreshes, while one to 180 (80px) does not. Multi-touch or touchcancel clears the
        // gesture.
        val script = """
            (function() {
              var root = document.documentElement;
              var body = document.body;
              if (root) {
                root.setAttribute('data-android-native-app', '1');
                root.classList.add('android-native-app');
              }
              if (body) {
                body.classList.add('android-native-app');
              }
              if (!document.getElementById('__android_native_app_style')) {
                var style = document.createElement('style');
                style.id = '__android_native_app_style';
                style.textContent = `
                  html.android-native-app, body.android-native-app {
                    overscroll-behavior-y: contain !important;
                    -webkit-tap-highlight-color: transparent !important;
                  }
                  body.android-native-app {
                    padding-bottom: env(safe-area-inset-bottom) !important;
                  }
                  html.android-native-app .theme-switcher,
                  html.android-native-app #themeToggle,
                  html.android-native-app #themeMenu,
                  html.android-native-app #btnThemeTop {
                    display: none !important;
                  }
                  html.android-native-app .teacher-command-fabs,
                  html.android-native-app .teacher-mobile-dock,
                  html.android-native-app #studentShell .mobile-dock {
                    display: none !important;
                  }
                  html.android-native-app #teacherAssistantDock {
                    display: none !important;
                  }
                  html.android-native-app input,
                  html.android-native-app textarea,
                  html.android-native-app select,
                  html.android-native-app button {
                    font-size: 16px !important;
                  }
                  html.android-native-app #btnStudentScrollTop {
                    bottom: calc(env(safe-area-inset-bottom) + 16px) !important;
                  }
                  html.android-native-app #appShell {
                    max-width: none !important;
                    padding: .7rem .9rem calc(env(safe-area-inset-bottom) + 6.9rem) !important;
                  }
                  html.android-native-app #appShell > .dashboard-hero,
                  html.android-native-app #studentShell > .student-hero {
                    display: none !important;
                  }
                  html.android-native-app #teacherCalendarSection {
                    margin-top: .3rem !important;
                    padding: 1rem !important;
                    border-radius: 1.55rem !important;
                    box-shadow: 0 18px 48px rgba(15, 23, 42, .10) !important;
                  }
                  html.android-native-app #teacherCalendarSection > .flex {
                    gap: .75rem !important;
                  }
                  html.android-native-app #teacherCalendarSection h2 {
                    font-size: 1.2rem !important;
                    line-height: 1.35 !important;
                  }
                  html.android-native-app #teacherCalendarSection h2 + div {
                    font-size: .83rem !important;
                    line-height: 1.35 !important;
                  }
                  html.android-native-app #teacherCalendarSection > .flex > div:first-child {
                    padding-right: 0 !important;
                  }
                  html.android-native-app #studentShell {
                    max-width: none !important;
                    padding: .7rem .9rem calc(env(safe-area-inset-bottom) + 6.9rem) !important;
                  }
                  html.android-native-app #studentLessonsSection,
                  html.android-native-app #studentCalendarSection,
                  html.android-native-app #studentBooksSection,
                  html.android-native-app #studentMiroSection,
                  html.android-native-app #studentTelemostSection {
                    border-radius: 1.45rem !important;
                    box-shadow: 0 16px 38px rgba(15, 23, 42, .08) !important;
                  }
                  html.android-native-app #studentCalendarGrid {
                    gap: .38rem !important;
                  }
                  html.android-native-app #studentCalendarGrid > button[data-calendar-day] {
                    min-height: 3.1rem !important;
                    border-radius: 1rem !important;
                    padding: .35rem .2rem !important;
                  }
                  html.android-native-app #teacherCalendarMonthLabel {
                    min-width: 8.75rem !important;
                    padding-top: .55rem !important;
                    padding-bottom: .55rem !important;
                  }
                  html.android-native-app #teacherCalendarGrid {
                    gap: .42rem !important;
                  }
                  html.android-native-app #teacherCalendarGrid > :nth-child(-n+7) {
                    min-height: auto !important;
                    padding-bottom: .1rem !important;
                    font-size: .66rem !important;
                  }
                  html.android-native-app #teacherCalendarGrid > :nth-child(n+8) {
                    min-height: 3.25rem !important;
                    height: 3.25rem !important;
                    border-radius: 1.05rem !important;
                    padding: .38rem .25rem !important;
                    box-shadow: 0 8px 20px rgba(15, 23, 42, .045) !important;
                  }
                  html.android-native-app #teacherCalendarGrid > button[data-calendar-day] {
                    text-align: center !important;
                  }
                  html.android-native-app #teacherCalendarGrid > button[data-calendar-day] > div:first-child {
                    justify-content: center !important;
                    min-height: 1.25rem !important;
                    position: relative !important;
                  }
                  html.android-native-app #teacherCalendarGrid > button[data-calendar-day] > div:first-child span:first-child {
                    font-size: .86rem !important;
                    line-height: 1.15 !important;
                  }
                  html.android-native-app #teacherCalendarGrid > button[data-calendar-day] > div:first-child span:last-child:not(:first-child) {
                    align-items: center !important;
                    display: inline-flex !important;
                    height: 1.25rem !important;
                    justify-content: center !important;
                    min-width: 1.25rem !important;
                    padding: 0 .28rem !important;
                    position: absolute !important;
                    right: -.48rem !important;
                    top: -.55rem !important;
                  }
                  html.android-native-app #teacherCalendarGrid > button[data-calendar-day] .mt-2 {
                    margin-top: .22rem !important;
                  }
                  html.android-native-app #teacherCalendarGrid .calendar-event-chip {
                    border-radius: 999px !important;
                    font-size: .58rem !important;
                    line-height: 1.1 !important;
                    margin-inline: auto !important;
                    max-width: 2.35rem !important;
                    padding: .18rem .28rem !important;
                  }
                  html.android-native-app #teacherCalendarDayAgenda > div,
                  html.android-native-app #teacherCalendarList > div {
                    border-radius: 1.35rem !important;
                    box-shadow: 0 16px 40px rgba(15, 23, 42, .08) !important;
                  }
                  html.android-native-app #teacherCalendarDayAgenda,
                  html.android-native-app #teacherCalendarList {
                    margin-top: .75rem !important;
                  }
                  html.android-native-app #lessonModalBackdrop,
                  html.android-native-app #teacherToolModalBackdrop,
                  html.android-native-app #accountBackdrop,
                  html.android-native-app #studentAvailabilityBackdrop,
                  html.android-native-app #modalBackdrop {
                    padding: 0 !important;
                  }
                  html.android-native-app #lessonModalBackdrop > div,
                  html.android-native-app #teacherToolModalBackdrop > div,
                  html.android-native-app #accountBackdrop > div,
                  html.android-native-app #studentAvailabilityBackdrop > div,
                  html.android-native-app #modalBackdrop > div {
                    border: 0 !important;
                    border-radius: 0 !important;
                    height: 100dvh !important;
                    margin: 0 !important;
                    max-height: 100dvh !important;
                    max-width: none !important;
                    width: 100% !important;
                  }
                  html.android-native-app #accountBackdrop > div,
                  html.android-native-app #modalBackdrop > div {
                    display: flex !important;
                    flex-direction: column !important;
                    overflow: hidden !important;
                  }
                  html.android-native-app #modalBackdrop > div > .rounded-2xl {
                    border-left: 0 !important;
                    border-right: 0 !important;
                    border-radius: 0 !important;
                    flex-shrink: 0 !important;
                    margin: 0 !important;
                  }
                  html.android-native-app #modalBackdrop > div > .mt-8 {
                    display: flex !important;
                    flex: 1 1 auto !important;
                    flex-direction: column !important;
                    margin-top: .75rem !important;
                    min-height: 0 !important;
                    padding: 0 1rem !important;
                  }
                  html.android-native-app #modalList {
                    flex: 1 1 auto !important;
                    max-height: none !important;
                    min-height: 0 !important;
                    overflow-y: auto !important;
                    padding-bottom: 1rem !important;
                  }
                  html.android-native-app #modalBackdrop > div > .px-5.py-4,
                  html.android-native-app #accountBackdrop form .flex.justify-end {
                    background: rgba(255,255,255,.92) !important;
                    bottom: 0 !important;
                    position: sticky !important;
                    z-index: 4 !important;
                  }
                  html.android-native-app #accountForm {
                    flex: 1 1 auto !important;
                    min-height: 0 !important;
                    overflow-y: auto !important;
                  }
                  html.android-native-app #lessonModalBackdrop > div > div:first-child,
                  html.android-native-app #teacherToolModalBackdrop > div > div:first-child,
                  html.android-native-app #modalBackdrop > div > div:first-child,
                  html.android-native-app #accountBackdrop > div > div:first-child,
                  html.android-native-app #studentAvailabilityBackdrop > div > div:first-child {
                    padding-top: calc(env(safe-area-inset-top) + .9rem) !important;
                  }
                  html.android-native-app #modalDone,
                  html.android-native-app #modalBackdrop > div > .px-5.py-4 {
                    display: none !important;
                  }
                  html.android-native-app #lessonModalClose,
                  html.android-native-app #teacherToolModalClose,
                  html.android-native-app #accountClose,
                  html.android-native-app #studentAvailabilityClose,
                  html.android-native-app #modalClose,
                  html.android-native-app #filePreviewClose {
                    align-items: center !important;
                    border: 0 !important;
                    border-radius: 999px !important;
                    display: inline-flex !important;
                    font-size: 1.35rem !important;
                    height: 2.75rem !important;
                    justify-content: center !important;
                    min-width: 2.75rem !important;
                    padding: 0 !important;
                  }
                  html.android-native-app #modalList {
                    padding-bottom: calc(env(safe-area-inset-bottom) + 5.5rem) !important;
                  }
                `;
                document.head && document.head.appendChild(style);
              }
              function hideNativeWebThemeControls() {
                document.querySelectorAll('.theme-switcher, #themeToggle, #themeMenu, #btnThemeTop')
                  .forEach(function(element) {
                    element.setAttribute('aria-hidden', 'true');
                    element.style.setProperty('display', 'none', 'important');
                    element.style.setProperty('visibility', 'hidden', 'important');
                    element.style.setProperty('pointer-events', 'none', 'important');
                  });
              }
              hideNativeWebThemeControls();
              if (!window.__androidNativeThemeObserver) {
                window.__androidNativeThemeObserver = new MutationObserver(function() {
                  hideNativeWebThemeControls();
                });
                window.__androidNativeThemeObserver.observe(
                  document.documentElement,
                  { childList: true, subtree: true }
                );
              }
              if (window.AndroidDiaryNativeBridge) return;
              window.AndroidDiaryNativeBridge = {
                startVoiceRecording: function(callbackName) {
                  if (window.DiaryNative) {
                    window.DiaryNative.startVoiceRecording(callbackName || '');
                  }
                },
                stopVoiceRecording: function() {
                  if (window.DiaryNative) {
                    window.DiaryNative.stopVoiceRecording();
                  }
                },
                startSpeechRecognition: function(callbackName) {
                  if (window.DiaryNative) {
                    window.DiaryNative.startSpeechRecognition(callbackName || '');
                  }
                },
                stopSpeechRecognition: function() {
                  if (window.DiaryNative) {
                    window.DiaryNative.stopSpeechRecognition();
                  }
                },
                setNativeChromeVisible: function(visible) {
                  if (window.DiaryNative) {
                    window.DiaryNative.setNativeChromeVisible(!!visible);
                  }
                },
                setAppLanguage: function(language) {
                  if (window.DiaryNative) {
                    window.DiaryNative.setAppLanguage(language === 'de' ? 'de' : 'ru');
                  }
                },
                requestDataRefresh: function() {
                  if (window.DiaryNative) {
                    window.DiaryNative.requestDataRefresh();
                  }
                },
                isVoiceBridgeAvailable: function() {
                  return !!window.DiaryNative;
                },
                getBaseUrl: function() {
                  return window.DiaryNative
                    ? window.DiaryNative.getBaseUrl()
                    : 'https://diary.example/';
                },
                clearSession: function() {
                  if (window.DiaryNative) {
                    window.DiaryNative.clearSession();
                  }
                }
              };
              var diaryNativeBackTargets = [
                ['filePreviewBackdrop', 'filePreviewClose'],
                ['lessonModalBackdrop', 'lessonModalClose'],
                ['teacherToolModalBackdrop', 'teacherToolModalClose'],
                ['accountBackdrop', 'accountClose'],
                ['studentAvailabilityBackdrop', 'studentAvailabilityClose'],
                ['modalBackdrop', 'modalClose']
              ];
              diaryNativeBackTargets.forEach(function(pair) {
                var button = document.getElementById(pair[1]);
                if (!button) return;
                button.textContent = '←';
                button.setAttribute('aria-label', document.documentElement.dataset.language === 'de' ? 'Zurück' : 'Назад');
                button.setAttribute('title', document.documentElement.dataset.language === 'de' ? 'Zurück' : 'Назад');
              });
              window.__androidDiaryHandleBack = function() {
                for (var i = 0; i < diaryNativeBackTargets.length; i += 1) {
                  var pair = diaryNativeBackTargets[i];
                  var backdrop = document.getElementById(pair[0]);
                  if (!backdrop || backdrop.classList.contains('hidden')) continue;
                  var closeButton = document.getElementById(pair[1]);
                  if (closeButton) closeButton.click();
                  return true;
                }
                return false;
              };
              function diaryNativeHasOpenOverlay() {
                var ids = [
                  'lessonModalBackdrop',
                  'teacherToolModalBackdrop',
                  'accountBackdrop',
                  'studentAvailabilityBackdrop',
                  'modalBackdrop',
                  'filePreviewBackdrop'
                ];
                return ids.some(function(id) {
                  var el = document.getElementById(id);
                  return !!(el && !el.classList.contains('hidden'));
                });
              }
              function diaryNativeHasTextFocus() {
                var el = document.activeElement;
                if (!el) return false;
                var tag = String(el.tagName || '').toLowerCase();
                return tag === 'input' || tag === 'textarea' || tag === 'select' || el.isContentEditable;
              }
              function diaryNativeScrollContainer(target) {
                var node = target && target.nodeType === 1 ? target : null;
                while (node && node !== document.body && node !== document.documentElement) {
                  var style = window.getComputedStyle(node);
                  var scrollable = /(auto|scroll)/.test(style.overflowY || '')
                    && node.scrollHeight > node.clientHeight + 6;
                  if (scrollable) return node;
                  node = node.parentElement;
                }
                return document.scrollingElement || document.documentElement;
              }
              function diaryNativeAtTop(container) {
                if (!container) return false;
                return container.scrollTop <= 8;
              }
              var diaryNativeRefreshTouch = null;
              document.addEventListener('touchstart', function(event) {
                if (!event.touches || event.touches.length !== 1) {
                  diaryNativeRefreshTouch = null;
                  return;
                }
                var container = diaryNativeScrollContainer(event.target);
                diaryNativeRefreshTouch = {
                  startY: event.touches[0].clientY,
                  startedAtTop: diaryNativeAtTop(container)
                };
              }, { passive: true, capture: true });
              document.addEventListener('touchend', function(event) {
                var gesture = diaryNativeRefreshTouch;
                diaryNativeRefreshTouch = null;
                if (!gesture || !gesture.startedAtTop || !event.changedTouches || !event.changedTouches.length) return;
                var distance = event.changedTouches[0].clientY - gesture.startY;
                if (distance < 96 || diaryNativeHasOpenOverlay() || diaryNativeHasTextFocus()) return;
                window.AndroidDiaryNativeBridge.requestDataRefresh();
              }, { passive: true, capture: true });
              document.addEventListener('touchcancel', function() {
                diaryNativeRefreshTouch = null;
              }, { passive: true, capture: true });
              function syncDiaryNativeChrome() {
                window.AndroidDiaryNativeBridge.setNativeChromeVisible(
                  !(diaryNativeHasOpenOverlay() || diaryNativeHasTextFocus())
                );
              }
              try {
                var currentDiaryLanguage = document.documentElement.dataset.language || '';
                if (!currentDiaryLanguage && window.localStorage) {
                  currentDiaryLanguage = window.localStorage.getItem('lesson_diary_language_v1') || '';
                }
                window.AndroidDiaryNativeBridge.setAppLanguage(currentDiaryLanguage === 'de' ? 'de' : 'ru');
              } catch (error) {}
              window.addEventListener('focusin', function() { setTimeout(syncDiaryNativeChrome, 40); }, true);
              window.addEventListener('focusout', function() { setTimeout(syncDiaryNativeChrome, 180); }, true);
              try {
                new MutationObserver(function() { syncDiaryNativeChrome(); })
                  .observe(document.body || document.documentElement, { attributes: true, subtree: true, attributeFilter: ['class'] });
              } catch (error) {}
              syncDiaryNativeChrome();
              window.dispatchEvent(new CustomEvent('android-native-ready', { detail: $payload }));
              window.setTimeout(function() {
                try {
                  if (typeof renderTeacherCalendar === 'function') renderTeacherCalendar();
                  if (typeof renderStudentCalendar === 'function') renderStudentCalendar();
                } catch (error) {
                  console.warn('Android calendar repaint skipped', error);
                }
              }, 80);
            })();
        """.trimIndent()
        // The result callback is null, so nothing is read back, and WebView requires this call on
        // the UI thread. In the page, __androidDiaryHandleBack checks overlays in the order file
        // preview, lesson, teacher tool, account, availability, then generic modal. It returns
        // true for the first one without the hidden class, clicking its close button when present,
        // and false when none is open. Native chrome is shown only while no overlay is open and no
        // input, textarea, select or editable element has focus. After focus changes it re-syncs
        // with 40ms and 180ms delays, and class changes anywhere under body trigger an immediate
        // re-sync.
        webView.evaluateJavascript(script, null)
    }
}
