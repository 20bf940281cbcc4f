/*
 * Maps each reminder frequency to its stored id and a string resource label.
 */
package app.notification.db.entity

import tech.torbevik.cdt.R

enum class ReminderWhenOption (val value: Int, val labelResId: Int) {
    Daily(1, R.string.lbl_reminder_when_daily),
    WeeklyOnMonday(2, R.string.lbl_reminder_when_weekly_on_mondays),
    WeeklyOnSaturdays(3, R.string.lbl_reminder_when_weekly_on_saturdays),
    WeeklyOnSundays(4, R.string.lbl_reminder_when_weekly_on_sundays),
    MonthlyFirstDay(5, R.string.lbl_reminder_when_monthly_first),
    MonthlyLastDay(6, R.string.lbl_reminder_when_monthly_last),
    /**
     * Uses 10, not 7, matching the ReminderWhen row id seeded by DatabaseSeeder.
     */
    Never(10, R.string.lbl_reminder_when_never)
}
