/*
 * Formats money, durations, countdowns and milestone day counts for widget display, and localizes
 * them by the default locale. Chinese-language locales keep the Chinese source strings; any other
 * locale maps text through the translation table and falls back to the input text. Money helpers
 * return a fixed mask in privacy mode. The milestone helpers parse ISO dates or use the stored
 * payday, then count whole calendar days between two dates by setting both to noon.
 * weathDeckMilestoneItems turns those counts into three labelled items.
 */
package com.lzy.weathdeck.widget

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max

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
    val the = Calendar.getInstance().apply { time = later }
    val eYear = early.get(Calendar.YEAR); val eMonth = early.get(Calendar.MONTH); val eDay = early.get(Calendar.DAY_OF_MONTH)
    val tYear = the.get(Calendar.YEAR); val tMonth = the.get(Calendar.MONTH); val tDay = the.get(Calendar.DAY_OF_MONTH)
    val earlyDay = Calendar.getInstance().apply { set(eYear, eMonth, eDay, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    val theDay = Calendar.getInstance().apply { set(tYear, tMonth, tDay, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    return ((theDay - earlyDay) / 86_400_000L).toInt().coerceAtLeast(0)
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
