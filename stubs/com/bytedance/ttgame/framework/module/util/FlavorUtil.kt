/* Stand-in for the host framework's flavour check. */
package com.bytedance.ttgame.framework.module.util

/** True for the international flavour, from the setting gsdk.flavor. */
fun isI18nFlavor(): Boolean = System.getProperty("gsdk.flavor") == "i18n"
