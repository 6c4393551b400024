/*
 * Keeps a flat snapshot of what the widgets display, stores it in a private SharedPreferences
 * file, and reads it back one field at a time. write saves a snapshot and current loads it,
 * falling back to the constructor defaults when nothing has been saved. Between syncs, projectedTo
 * moves a loaded snapshot forward from updatedAtMillis to a given time, so the running timers and
 * earnings keep advancing without the App. homeProgress and the timer flags are computed from the
 * stored fields on each read. Doubles are stored as Float, so they lose precision on a round trip
 * through write and current.
 */
package com.lzy.weathdeck.widget

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * The defaults here are the same values current uses as fallbacks, so an empty or partly filled
 * preferences file reads back as this default snapshot.
 */
data class WidgetSnapshot(
    val membershipActive: Boolean = false,
    val incomePrivacyMode: Boolean = false,
    val todayEarnings: Double = 0.0,
    val todayDisplayTitle: String = "今日已到账",
    val todayDisplayEarnings: Double = 0.0,
    val todayExpense: Double = 0.0,
    val monthlyExpense: Double = 0.0,
    val hourlyRate: Double = 0.0,
    val earningRateHourly: Double = 0.0,
    val workDurationSeconds: Int = 0,
    val overtimeDurationSeconds: Int = 0,
    val sessionStatusText: String = "未同步",
    val countdownLabel: String = "打开 App 同步",
    val countdownSeconds: Int = 0,
    val currencySymbol: String = weathDeckCurrencySymbol(),
    val homeHeaderTitle: String = "上班的快乐",
    val homeStatusLabel: String = "未同步",
    val homeProgressKind: String = "earnings",
    val homeProgressDenominator: Double = 0.0,
    val homeMetric1Label: String = "时薪",
    val homeMetric1Value: String = "¥0",
    val homeMetric2Label: String = "日薪",
    val homeMetric2Value: String = "¥0",
    val homeMetric3Label: String = "本月工作日",
    val homeMetric3Value: String = "0 天",
    val workdayCalendarJson: String = "",
    val desktopEnabled: Boolean = true,
    val lockScreenEnabled: Boolean = true,
    val updatedAtMillis: Long = 0L,
    val payDay: Int? = null,
    val careerStartDate: String? = null,
    val retirementDate: String? = null
) {
    /**
     * Fraction from 0 to 1 for the home progress bar, computed on every read. For example, kind
     * "hours" with 5400 work seconds and a denominator of 3 gives 1.5 / 3 = 0.5.
     */
    val homeProgress: Double
        get() {
            // A zero or negative denominator means no target is set, so the bar shows empty and
            // never divides by it.
            if (homeProgressDenominator <= 0.0) return 0.0
            // The denominator must use the same unit as the chosen value: hours for "hours", raw
            // seconds for "overtime", and todayEarnings for any other kind.
            val value = when (homeProgressKind) {
                "hours" -> workDurationSeconds / 3600.0
                "overtime" -> overtimeDurationSeconds.toDouble()
                else -> todayEarnings
            }
            // Clamped, so a value past the target shows a full bar, not a ratio above 1.
            return (value / homeProgressDenominator).coerceIn(0.0, 1.0)
        }

    /**
     * Exact string matches, so only these two status texts count as a running work session.
     */
    val isWorkTimerRunning: Boolean
        get() = sessionStatusText == "搞钱中" || sessionStatusText == "加班中"

    /**
     * A countdown only ticks when it has seconds left and its label starts with "距离".
     */
    private val isCountdownTimerRunning: Boolean
        get() = countdownSeconds > 0 && countdownLabel.startsWith("距离")

    /**
     * projectedTo checks this to decide whether any time-based field should move.
     */
    val isWidgetTimerRunning: Boolean
        get() = isWorkTimerRunning || isCountdownTimerRunning

    // Advances running timers and earnings from the last sync time to nowMillis.
    fun projectedTo(nowMillis: Long): WidgetSnapshot {
        // Nothing to advance when no timer is running, or when updatedAtMillis is 0, which is the
        // default snapshot current returns before any write.
        if (!isWidgetTimerRunning || updatedAtMillis <= 0L) return this

        // Elapsed seconds since the last sync, floored at 0, so a clock set backwards never
        // rewinds the timers.
        val elapsedSeconds = ((nowMillis - updatedAtMillis).toDouble() / 1000.0).coerceAtLeast(0.0)
        // Countdown-only case: whole seconds are dropped and the result stops at 0. For example,
        // 100 seconds with 30.7 elapsed gives 70.
        if (!isWorkTimerRunning) {
            return copy(
                countdownSeconds = (countdownSeconds - elapsedSeconds.toInt()).coerceAtLeast(0),
                updatedAtMillis = nowMillis
            )
        }

        // True when a normal work session counting down to "距离下班还有" has used up its whole
        // countdown within the elapsed time.
        val reachesAutoStop = sessionStatusText == "搞钱中" &&
            countdownLabel == "距离下班还有" &&
            countdownSeconds > 0 &&
            elapsedSeconds >= countdownSeconds.toDouble()
        // On auto-stop, the elapsed time is capped at the countdown, so nothing accrues after the
        // session ends. For example, 900 s elapsed with 600 s left at a rate of 36 per hour adds
        // 600 s and 6.0 in earnings.
        val delta = if (reachesAutoStop) countdownSeconds.toDouble() else elapsedSeconds
        val rawDeltaSeconds = delta.toInt()
        val countdown = when {
            // An overtime counter counts up by the elapsed seconds. Every other running countdown
            // counts down and stops at 0.
            sessionStatusText == "加班中" && countdownLabel == "已加班时长" -> countdownSeconds + rawDeltaSeconds
            else -> (countdownSeconds - rawDeltaSeconds).coerceAtLeast(0)
        }
        // The amount added scales with the possibly capped delta, and the same amount is added to
        // todayDisplayEarnings below.
        val addedHourlyEarnings = earningRateHourly * (delta / 3600.0)

        // On auto-stop, the status, label and rate all change together. "已收工" is not a running
        // status, "今日已收工" does not start with "距离", and the rate becomes 0, so a later projection
        // returns the snapshot unchanged. Work duration grows in overtime too, and overtime
        // duration grows only in overtime.
        return copy(
            todayEarnings = todayEarnings + addedHourlyEarnings,
            todayDisplayEarnings = todayDisplayEarnings + addedHourlyEarnings,
            earningRateHourly = if (reachesAutoStop) 0.0 else earningRateHourly,
            workDurationSeconds = workDurationSeconds + rawDeltaSeconds,
            overtimeDurationSeconds = overtimeDurationSeconds +
                if (sessionStatusText == "加班中") rawDeltaSeconds else 0,
            sessionStatusText = if (reachesAutoStop) "已收工" else sessionStatusText,
            countdownLabel = if (reachesAutoStop) "今日已收工" else countdownLabel,
            countdownSeconds = countdown,
            homeStatusLabel = if (reachesAutoStop) weathDeckText("已收工") else homeStatusLabel,
            updatedAtMillis = nowMillis
        )
    }

    /**
     * current and write must stay in step: every field written under a key has to be read back
     * from that same key and type.
     */
    companion object {
        /**
         * These strings are the stored format. Renaming one leaves any value already saved under
         * the old name unread.
         */
        private const val PREFS_NAME = "weathdeck_widget"
        private const val KEY_MEMBERSHIP_ACTIVE = "membershipActive"
        private const val KEY_INCOME_PRIVACY_MODE = "incomePrivacyMode"
        private const val KEY_TODAY_EARNINGS = "todayEarnings"
        private const val KEY_TODAY_DISPLAY_TITLE = "todayDisplayTitle"
        private const val KEY_TODAY_DISPLAY_EARNINGS = "todayDisplayEarnings"
        private const val KEY_TODAY_EXPENSE = "todayExpense"
        private const val KEY_MONTHLY_EXPENSE = "monthlyExpense"
        private const val KEY_HOURLY_RATE = "hourlyRate"
        private const val KEY_EARNING_RATE_HOURLY = "earningRateHourly"
        private const val KEY_WORK_DURATION = "workDurationSeconds"
        private const val KEY_OVERTIME_DURATION = "overtimeDurationSeconds"
        private const val KEY_SESSION_STATUS = "sessionStatusText"
        private const val KEY_COUNTDOWN_LABEL = "countdownLabel"
        private const val KEY_COUNTDOWN_SECONDS = "countdownSeconds"
        private const val KEY_CURRENCY_SYMBOL = "currencySymbol"
        private const val KEY_HOME_HEADER_TITLE = "homeHeaderTitle"
        private const val KEY_HOME_STATUS_LABEL = "homeStatusLabel"
        private const val KEY_HOME_PROGRESS_KIND = "homeProgressKind"
        private const val KEY_HOME_PROGRESS_DENOMINATOR = "homeProgressDenominator"
        private const val KEY_HOME_METRIC_1_LABEL = "homeMetric1Label"
        private const val KEY_HOME_METRIC_1_VALUE = "homeMetric1Value"
        private const val KEY_HOME_METRIC_2_LABEL = "homeMetric2Label"
        private const val KEY_HOME_METRIC_2_VALUE = "homeMetric2Value"
        private const val KEY_HOME_METRIC_3_LABEL = "homeMetric3Label"
        private const val KEY_HOME_METRIC_3_VALUE = "homeMetric3Value"
        private const val KEY_WORKDAY_CALENDAR_JSON = "workdayCalendarJson"
        private const val KEY_DESKTOP_ENABLED = "desktopEnabled"
        private const val KEY_LOCK_SCREEN_ENABLED = "lockScreenEnabled"
        /**
         * Besides storing the sync time, the presence of this key tells current that a snapshot
         * has been written.
         */
        private const val KEY_UPDATED_AT = "updatedAt"
        private const val KEY_PAY_DAY = "payDay"
        private const val KEY_CAREER_START_DATE = "careerStartDate"
        private const val KEY_RETIREMENT_DATE = "retirementDate"

        /**
         * Resolved again on each call through the application context, in private mode, so every
         * caller shares one file.
         */
        private fun prefs(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        fun current(context: Context): WidgetSnapshot {
            val preferences = prefs(context)
            // Without a saved update time, the whole default snapshot is returned, even if other
            // keys exist.
            if (!preferences.contains(KEY_UPDATED_AT)) return WidgetSnapshot()
            // Floats are widened back to Double. A stored payDay below 1 reads as null, as does a
            // missing one.
            return WidgetSnapshot(
                membershipActive = preferences.getBoolean(KEY_MEMBERSHIP_ACTIVE, false),
                incomePrivacyMode = preferences.getBoolean(KEY_INCOME_PRIVACY_MODE, false),
                todayEarnings = preferences.getFloat(KEY_TODAY_EARNINGS, 0f).toDouble(),
                todayDisplayTitle = preferences.getString(KEY_TODAY_DISPLAY_TITLE, "今日已到账") ?: "今日已到账",
                todayDisplayEarnings = preferences.getFloat(KEY_TODAY_DISPLAY_EARNINGS, 0f).toDouble(),
                todayExpense = preferences.getFloat(KEY_TODAY_EXPENSE, 0f).toDouble(),
                monthlyExpense = preferences.getFloat(KEY_MONTHLY_EXPENSE, 0f).toDouble(),
                hourlyRate = preferences.getFloat(KEY_HOURLY_RATE, 0f).toDouble(),
                earningRateHourly = preferences.getFloat(KEY_EARNING_RATE_HOURLY, 0f).toDouble(),
                workDurationSeconds = preferences.getInt(KEY_WORK_DURATION, 0),
                overtimeDurationSeconds = preferences.getInt(KEY_OVERTIME_DURATION, 0),
                sessionStatusText = preferences.getString(KEY_SESSION_STATUS, "未同步") ?: "未同步",
                countdownLabel = preferences.getString(KEY_COUNTDOWN_LABEL, "打开 App 同步") ?: "打开 App 同步",
                countdownSeconds = preferences.getInt(KEY_COUNTDOWN_SECONDS, 0),
                currencySymbol = preferences.getString(KEY_CURRENCY_SYMBOL, null) ?: weathDeckCurrencySymbol(),
                homeHeaderTitle = preferences.getString(KEY_HOME_HEADER_TITLE, "上班的快乐") ?: "上班的快乐",
                homeStatusLabel = preferences.getString(KEY_HOME_STATUS_LABEL, "未同步") ?: "未同步",
                homeProgressKind = preferences.getString(KEY_HOME_PROGRESS_KIND, "earnings") ?: "earnings",
                homeProgressDenominator = preferences.getFloat(KEY_HOME_PROGRESS_DENOMINATOR, 0f).toDouble(),
                homeMetric1Label = preferences.getString(KEY_HOME_METRIC_1_LABEL, "时薪") ?: "时薪",
                homeMetric1Value = preferences.getString(KEY_HOME_METRIC_1_VALUE, "¥0") ?: "¥0",
                homeMetric2Label = preferences.getString(KEY_HOME_METRIC_2_LABEL, "日薪") ?: "日薪",
                homeMetric2Value = preferences.getString(KEY_HOME_METRIC_2_VALUE, "¥0") ?: "¥0",
                homeMetric3Label = preferences.getString(KEY_HOME_METRIC_3_LABEL, "本月工作日") ?: "本月工作日",
                homeMetric3Value = preferences.getString(KEY_HOME_METRIC_3_VALUE, "0 天") ?: "0 天",
                workdayCalendarJson = preferences.getString(KEY_WORKDAY_CALENDAR_JSON, "") ?: "",
                desktopEnabled = preferences.getBoolean(KEY_DESKTOP_ENABLED, true),
                lockScreenEnabled = preferences.getBoolean(KEY_LOCK_SCREEN_ENABLED, true),
                updatedAtMillis = preferences.getLong(KEY_UPDATED_AT, 0L),
                payDay = if (preferences.contains(KEY_PAY_DAY)) preferences.getInt(KEY_PAY_DAY, -1).takeIf { it >= 1 } else null,
                careerStartDate = preferences.getString(KEY_CAREER_START_DATE, null),
                retirementDate = preferences.getString(KEY_RETIREMENT_DATE, null)
            )
        }

        /**
         * Writes every field in one editor batch, with each Double narrowed to Float.
         */
        fun write(context: Context, snapshot: WidgetSnapshot) {
            val editor = prefs(context).edit()
                .putBoolean(KEY_MEMBERSHIP_ACTIVE, snapshot.membershipActive)
                .putBoolean(KEY_INCOME_PRIVACY_MODE, snapshot.incomePrivacyMode)
                .putFloat(KEY_TODAY_EARNINGS, snapshot.todayEarnings.toFloat())
                .putString(KEY_TODAY_DISPLAY_TITLE, snapshot.todayDisplayTitle)
                .putFloat(KEY_TODAY_DISPLAY_EARNINGS, snapshot.todayDisplayEarnings.toFloat())
                .putFloat(KEY_TODAY_EXPENSE, snapshot.todayExpense.toFloat())
                .putFloat(KEY_MONTHLY_EXPENSE, snapshot.monthlyExpense.toFloat())
                .putFloat(KEY_HOURLY_RATE, snapshot.hourlyRate.toFloat())
                .putFloat(KEY_EARNING_RATE_HOURLY, snapshot.earningRateHourly.toFloat())
                .putInt(KEY_WORK_DURATION, snapshot.workDurationSeconds)
                .putInt(KEY_OVERTIME_DURATION, snapshot.overtimeDurationSeconds)
                .putString(KEY_SESSION_STATUS, snapshot.sessionStatusText)
                .putString(KEY_COUNTDOWN_LABEL, snapshot.countdownLabel)
                .putInt(KEY_COUNTDOWN_SECONDS, snapshot.countdownSeconds)
                .putString(KEY_CURRENCY_SYMBOL, snapshot.currencySymbol)
                .putString(KEY_HOME_HEADER_TITLE, snapshot.homeHeaderTitle)
                .putString(KEY_HOME_STATUS_LABEL, snapshot.homeStatusLabel)
                .putString(KEY_HOME_PROGRESS_KIND, snapshot.homeProgressKind)
                .putFloat(KEY_HOME_PROGRESS_DENOMINATOR, snapshot.homeProgressDenominator.toFloat())
                .putString(KEY_HOME_METRIC_1_LABEL, snapshot.homeMetric1Label)
                .putString(KEY_HOME_METRIC_1_VALUE, snapshot.homeMetric1Value)
                .putString(KEY_HOME_METRIC_2_LABEL, snapshot.homeMetric2Label)
                .putString(KEY_HOME_METRIC_2_VALUE, snapshot.homeMetric2Value)
                .putString(KEY_HOME_METRIC_3_LABEL, snapshot.homeMetric3Label)
                .putString(KEY_HOME_METRIC_3_VALUE, snapshot.homeMetric3Value)
                .putString(KEY_WORKDAY_CALENDAR_JSON, snapshot.workdayCalendarJson)
                .putBoolean(KEY_DESKTOP_ENABLED, snapshot.desktopEnabled)
                .putBoolean(KEY_LOCK_SCREEN_ENABLED, snapshot.lockScreenEnabled)
                .putLong(KEY_UPDATED_AT, snapshot.updatedAtMillis)
            // A null payDay removes the key, so current reads it back as null and not as a stale
            // earlier day.
            if (snapshot.payDay != null) {
                editor.putInt(KEY_PAY_DAY, snapshot.payDay)
            } else {
                editor.remove(KEY_PAY_DAY)
            }
            // Passing null to putString removes the key, so null dates read back as null.
            editor.putString(KEY_CAREER_START_DATE, snapshot.careerStartDate)
            editor.putString(KEY_RETIREMENT_DATE, snapshot.retirementDate)
            // apply updates the in-memory values at once and writes to disk in the background
            // without reporting failure, so a current call right after this sees the new values.
            editor.apply()
        }
    }
}

/*
 * Formats money, durations, countdowns and milestone day counts for widget display, and localizes
 * them by the default locale. Chinese-language locales keep the Chinese source strings; any other
 * locale maps text through the translation table and falls back to the input text. Money helpers
 * return a fixed mask in privacy mode. The milestone helpers parse ISO dates or use the stored
 * payday, then count whole calendar days between two dates by setting both to noon.
 * weathDeckMilestoneItems turns those counts into three labelled items.
 */
fun weathDeckMoney(value: Double, privacyMode: Boolean = false): String {
    if (privacyMode) return "••••"
    return String.format(Locale.US, "%.2f", value)
}

/**
 * Values from 10,000 up are divided by 10,000 and those from 1,000 up by 1,000, each with one
 * decimal; a trailing ".0" is then dropped, so 12,345 gives "1.2w", 10,000 gives "1w", 1,500 gives
 * "1.5k" and 999.6 rounds to "1000".
 */
fun weathDeckCompactMoney(value: Double, privacyMode: Boolean = false): String {
    if (privacyMode) return "••••"
    return when {
        value >= 10_000 -> String.format(Locale.US, "%.1fw", value / 10_000.0).replace(".0w", "w")
        value >= 1_000 -> String.format(Locale.US, "%.1fk", value / 1_000.0).replace(".0k", "k")
        else -> String.format(Locale.US, "%.0f", value)
    }
}

/**
 * Region decides first; an unlisted region falls back to the language check, so a zh locale with
 * another region still gets "¥".
 */
fun weathDeckCurrencySymbol(): String {
    val country = Locale.getDefault().country.uppercase(Locale.US)
    return when (country) {
        "HK" -> "HK$"
        "CN" -> "¥"
        "JP" -> "¥"
        "KR" -> "₩"
        "GB" -> "£"
        "FR", "DE", "IT", "ES", "NL", "BE", "AT" -> "€"
        "SE", "NO", "DK", "IS" -> "kr"
        else -> if (weathDeckUsesChinese()) "¥" else "$"
    }
}

fun weathDeckDuration(seconds: Int): String {
    // Negative input is clamped to zero, so 3725 gives "01:02:05" and -5 gives "00:00:00".
    val safe = max(0, seconds)
    return String.format(Locale.US, "%02d:%02d:%02d", safe / 3600, (safe % 3600) / 60, safe % 60)
}

/**
 * Shorter form with seconds dropped and hours shown only when nonzero: 3725 gives "1h2m", 125
 * gives "2m".
 */
fun weathDeckPreviewDuration(seconds: Int): String {
    val safe = max(0, seconds)
    val hours = safe / 3600
    val minutes = (safe % 3600) / 60
    return buildString {
        if (hours > 0) append("${hours}h")
        append("${minutes}m")
    }
}

fun weathDeckCountdownParts(seconds: Int): WeathDeckCountdownParts {
    val safe = max(0, seconds)
    val hours = safe / 3600
    val minutes = (safe % 3600) / 60
    val remainingSeconds = safe % 60
    // Hours are capped at 99 so the field stays two digits; 360,000 seconds (100 h) shows "99".
    return WeathDeckCountdownParts(
        hours = String.format(Locale.US, "%02d", minOf(hours, 99)),
        minutes = String.format(Locale.US, "%02d", minutes),
        seconds = String.format(Locale.US, "%02d", remainingSeconds)
    )
}

fun weathDeckUsesChinese(): Boolean {
    return Locale.getDefault().language.lowercase(Locale.US).startsWith("zh")
}

fun weathDeckText(text: String): String {
    if (weathDeckUsesChinese()) return text
    return weathDeckTranslations[text] ?: text
}

/**
 * The overtime label gets the elapsed time, and a "距离…" label gets the remaining time only while
 * seconds are positive; any other case shows just the translated label.
 */
fun weathDeckCountdownText(snapshot: WidgetSnapshot): String {
    if (snapshot.sessionStatusText == "加班中" && snapshot.countdownLabel == "已加班时长") {
        val prefix = if (weathDeckUsesChinese()) "已加班" else "Overtime "
        return prefix + weathDeckPreviewDuration(snapshot.countdownSeconds)
    }
    if (snapshot.countdownSeconds > 0 && snapshot.countdownLabel.startsWith("距离")) {
        return weathDeckText(snapshot.countdownLabel) + " " + weathDeckPreviewDuration(snapshot.countdownSeconds)
    }
    return weathDeckText(snapshot.countdownLabel)
}

// ── 里程碑：按日历日（统一取正午）计算天数差 ─────

private fun weathDeckParseIsoDate(iso: String?): Date? {
    // The input must be exactly 10 characters, and non-lenient parsing rejects values such as
    // month 13 instead of rolling them over; any parse error yields null.
    if (iso.isNullOrEmpty() || iso.length != 10) return null
    return try {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.isLenient = false
        format.parse(iso)
    } catch (e: Exception) {
        null
    }
}

/**
 * Both dates are moved to noon on their own calendar day before subtracting, so a DST day of 23 or
 * 25 hours still divides to a whole day: the 1st to the 3rd gives 2. A later date before the
 * earlier one is clamped to 0.
 */
private fun weathDeckCalDayDiff(later: Date, earlier: Date): Int {
    val early = Calendar.getInstance().apply { time = earlier }
    val late = Calendar.getInstance().apply { time = later }
    val eYear = early.get(Calendar.YEAR); val eMonth = early.get(Calendar.MONTH); val eDay = early.get(Calendar.DAY_OF_MONTH)
    val lYear = late.get(Calendar.YEAR); val lMonth = late.get(Calendar.MONTH); val lDay = late.get(Calendar.DAY_OF_MONTH)
    val earlyDay = Calendar.getInstance().apply { set(eYear, eMonth, eDay, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    val lateDay = Calendar.getInstance().apply { set(lYear, lMonth, lDay, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    return ((lateDay - earlyDay) / 86_400_000L).toInt().coerceAtLeast(0)
}

/** 距发薪日天数；未设置→null。0=今天发薪。 */
fun weathDeckDaysUntilPayday(snapshot: WidgetSnapshot): Int? {
    val payDay = snapshot.payDay ?: return null
    val now = Calendar.getInstance()
    // Today at noon, matching the noon pay dates so that the before() check compares whole days.
    val todayCal = Calendar.getInstance().apply {
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), 12, 0, 0); set(Calendar.MILLISECOND, 0)
    }
    val today = todayCal.time
    // A payday past the month's length is clamped, so payday 31 falls on the 28th or 29th in
    // February.
    val payDateOf = { year: Int, month: Int ->
        val daysInMonth = Calendar.getInstance().apply { set(year, month, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
        val day = minOf(payDay, daysInMonth)
        Calendar.getInstance().apply { set(year, month, day, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.time
    }
    var next = payDateOf(now.get(Calendar.YEAR), now.get(Calendar.MONTH))
    // If this month's payday has passed, the next month is used: with payday 10 on the 15th, the
    // target becomes the 10th of next month.
    if (next.before(today)) {
        val after = Calendar.getInstance().apply { time = today; add(Calendar.MONTH, 1) }
        next = payDateOf(after.get(Calendar.YEAR), after.get(Calendar.MONTH))
    }
    return weathDeckCalDayDiff(next, today)
}

/** 入职日到今天的天数；未设置→null。 */
fun weathDeckCareerDays(snapshot: WidgetSnapshot): Int? {
    val start = weathDeckParseIsoDate(snapshot.careerStartDate) ?: return null
    // A start date in the future is clamped to 0 by the day-difference helper.
    return weathDeckCalDayDiff(Date(), start)
}

/** 今天到退休日的天数；未设置或无法解析→null。 */
fun weathDeckDaysUntilRetirement(snapshot: WidgetSnapshot): Int? {
    val retirement = weathDeckParseIsoDate(snapshot.retirementDate) ?: return null
    // A retirement date today or in the past gives 0, which the milestone items show as retired.
    return weathDeckCalDayDiff(retirement, Date())
}

/** 三项：距发薪、工作年限、距退休。 */
fun weathDeckMilestoneItems(snapshot: WidgetSnapshot): List<WeathDeckMilestoneItem> {
    val chinese = weathDeckUsesChinese()
    val unset = if (chinese) "未设置" else "Not set"
    val dayUnit = if (chinese) "天" else "days"

    val paydayDays = weathDeckDaysUntilPayday(snapshot)
    val paydayValue: String
    val paydayUnit: String?
    when {
        paydayDays == null -> { paydayValue = unset; paydayUnit = null }
        // Zero days means today is payday, so a word is shown instead of a number and no unit.
        paydayDays == 0 -> { paydayValue = if (chinese) "今天发薪" else "Payday"; paydayUnit = null }
        else -> { paydayValue = paydayDays.toString(); paydayUnit = dayUnit }
    }

    val careerDays = weathDeckCareerDays(snapshot)
    val careerValue = careerDays?.toString() ?: unset
    val careerUnit = if (careerDays != null) dayUnit else null

    val retireDays = weathDeckDaysUntilRetirement(snapshot)
    val retireValue: String
    val retireUnit: String?
    when {
        retireDays == null && snapshot.retirementDate != null -> { retireValue = if (chinese) "已到退休日" else "Retired"; retireUnit = null }
        retireDays == null -> { retireValue = unset; retireUnit = null }
        retireDays == 0 -> { retireValue = if (chinese) "已到退休日" else "Retired"; retireUnit = null }
        else -> { retireValue = retireDays.toString(); retireUnit = dayUnit }
    }

    return listOf(
        WeathDeckMilestoneItem(if (chinese) "距离发薪" else "Until payday", paydayValue, paydayUnit),
        WeathDeckMilestoneItem(if (chinese) "工作年限" else "Career", careerValue, careerUnit),
        WeathDeckMilestoneItem(if (chinese) "距离退休" else "Retire In", retireValue, retireUnit)
    )
}

/**
 * Keys are the Chinese strings passed to weathDeckText; duplicate English values are allowed.
 */
private val weathDeckTranslations = mapOf(
    "上班快乐" to "WorkJoy",
    "今日已到账" to "Today earned",
    "今日已入账" to "Today earned",
    "今日加班收益" to "Today overtime",
    "未同步" to "Not synced",
    "打开 App 同步" to "Open app to sync",
    "搞钱中" to "Working",
    "加班中" to "Overtime",
    "休息日" to "Rest day",
    "今日休息" to "Rest today",
    "等待上班" to "Waiting",
    "午休中" to "Lunch",
    "晚休中" to "Evening break",
    "已收工" to "Done",
    "等待加班" to "Waiting overtime",
    "已加班时长" to "Overtime duration",
    "距离上班还有" to "Until work starts",
    "距离午休结束还有" to "Until lunch ends",
    "距离晚休结束还有" to "Until evening break ends",
    "距离下班还有" to "Until work ends",
    "下班倒计时" to "Off-work countdown",
    "今日已收工" to "Done for today",
    "距离加班还有" to "Until overtime",
    "加班时长" to "Overtime",
    "已搬砖" to "Worked",
    "今日" to "Today",
    "时薪" to "Hourly",
    "今日到账" to "Today earned",
    "我的支出" to "My expenses",
    "本月总支出" to "Monthly Total",
    "今日支出" to "Today",
    "未开启" to "Off",
    "请开启锁屏小组件" to "Enable lock screen widgets"
)
