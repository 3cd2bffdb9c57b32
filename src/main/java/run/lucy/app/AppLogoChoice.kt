/*
 * Defines the selectable app icons. Each entry pairs the string saved in preferences with a
 * display title and the fully qualified class name of a launcher activity alias. fromStorageValue
 * turns a saved string back into an entry.
 */
package run.lucy.app

/**
 * Each storageValue must stay unique, because lookup returns the first match in declaration order.
 * launcherAliasClassName is a plain string, so a renamed or missing alias class is not caught at
 * compile time.
 */
enum class AppLogoChoice(
    val storageValue: String,
    val title: String,
    val launcherAliasClassName: String
) {
    /**
     * Primary is the only entry outside the LucyAppIcon numbering, and it is also the fallback for
     * any unrecognised saved value.
     */
    Primary(
        storageValue = "primary",
        title = "默认",
        launcherAliasClassName = "run.lucy.app.MainActivityAliasPrimaryLauncher"
    ),
    /**
     * From here on, one two-digit number is shared by each entry's storageValue, title prefix and
     * alias suffix. For example, 01 appears as LucyAppIcon01, "01 …" and MainActivityAlias01.
     */
    Botanical(
        storageValue = "LucyAppIcon01",
        title = "01 绿叶",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias01"
    ),
    Moss(
        storageValue = "LucyAppIcon02",
        title = "02 苔藓",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias02"
    ),
    Meadow(
        storageValue = "LucyAppIcon03",
        title = "03 春花",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias03"
    ),
    Tropical(
        storageValue = "LucyAppIcon04",
        title = "04 热带",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias04"
    ),
    Succulent(
        storageValue = "LucyAppIcon05",
        title = "05 多肉",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias05"
    ),
    InkWash(
        storageValue = "LucyAppIcon06",
        title = "06 水墨",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias06"
    ),
    OilPainting(
        storageValue = "LucyAppIcon07",
        title = "07 油画",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias07"
    ),
    Ukiyoe(
        storageValue = "LucyAppIcon08",
        title = "08 浮世绘",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias08"
    ),
    StainedGlass(
        storageValue = "LucyAppIcon09",
        title = "09 玻璃",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias09"
    ),
    Porcelain(
        storageValue = "LucyAppIcon10",
        title = "10 青花瓷",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias10"
    ),
    PaperCut(
        storageValue = "LucyAppIcon11",
        title = "11 剪纸",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias11"
    ),
    Embroidered(
        storageValue = "LucyAppIcon12",
        title = "12 刺绣",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias12"
    ),
    LunarNewYear(
        storageValue = "LucyAppIcon13",
        title = "13 新年",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias13"
    ),
    Love(
        storageValue = "LucyAppIcon14",
        title = "14 爱心",
        launcherAliasClassName = "run.lucy.app.MainActivityAlias14"
    );

    companion object {
        /**
         * Matching is exact and case-sensitive. "LucyAppIcon02" gives Moss, while "lucyappicon02",
         * an empty string or null all give Primary.
         */
        fun fromStorageValue(rawValue: String?): AppLogoChoice {
            return entries.firstOrNull { it.storageValue == rawValue } ?: Primary
        }
    }
}
