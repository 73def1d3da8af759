/*
 * Keeps app-wide lookup lists for departments, languages, skin colors and menus in a singleton
 * that lives for the whole process. The lists are filled by the add methods or, for languages, by
 * loadLanguageInfo, which parses a JSON string from NAProperties. The find methods read those
 * lists afterward, so they return nothing useful until loading has run. setLocale reads the
 * current language code from NAProperties and applies the matching Locale to the JVM default and
 * to the given context's resources.
 */
package com.cyvotec.gwoneui.datastore

import android.content.Context
import android.content.res.Configuration
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.push.NAFcmPushData
import kr.co.cyvotec.util.CommonUtil
import org.json.JSONArray
import java.util.Locale

// 싱글톤
object NADataStore {
    @JvmStatic
    val shared = NADataStore
    /**
     * setLocale matches against these codes, and index 0 shares its branch with the empty string.
     */
    private val LANG_CODE = arrayOf("ko", "en", "ja", "zh", "vi")

    @JvmStatic
    var departmentList: MutableList<NADepartment> = mutableListOf()

    @JvmStatic
    var languageList: MutableList<NALanguage> = mutableListOf()

    @JvmStatic
    var skinColorList: MutableList<NASkinColor> = mutableListOf()

    @JvmStatic
    var gwMenuList: MutableList<NAGwMenu> = mutableListOf()
    var fcmPushData: NAFcmPushData? = null

    var certifyToken: String? = null

    @JvmStatic
    fun setLocale(ctx: Context?) {
        if (ctx == null) return
        var locale: Locale
        when (val code = NAProperties.currLanguage.code) {
            LANG_CODE[0], "" -> {
                locale = Locale.KOREA
            }
            LANG_CODE[1] -> {
                locale = Locale.ENGLISH
            }
            LANG_CODE[2] -> {
                locale = Locale.JAPAN
            }
            LANG_CODE[3] -> {
                locale = Locale.CHINA
            }
            LANG_CODE[4] -> {
                // This Locale is built from the language code alone, so it carries no country.
                locale = Locale(LANG_CODE[4])
            }
            else -> {
                locale = Locale.KOREA
            }
        }
        Locale.setDefault(locale) // Language
        // A fresh Configuration is used, so only the locale is set on what goes into
        // updateConfiguration.
        val configuration = Configuration()
        configuration.locale = locale
        ctx.getResources().updateConfiguration(configuration, ctx.getResources().getDisplayMetrics())

    }

    fun addDepartment(department: NADepartment) {
        // There is no duplicate check, so a repeated deptId stays in the list and the find methods
        // return the earliest entry.
        departmentList.add(department)
    }

    fun addGwMenu(menu: NAGwMenu) {
        gwMenuList!!.add(menu)
    }


    // 언어 코드
    fun addLanguage(language: NALanguage) {
        languageList.add(language)
    }

    fun addSkinColor(skinColor: NASkinColor) {
        skinColorList.add(skinColor)
    }

    /**
     * Scans in insertion order and returns the first match, or null when nothing matches or the
     * list is empty.
     */
    fun findDepartment(deptId: String): NADepartment? {
        for (dept in departmentList) {
            if (dept.deptId == deptId)
                return dept
        }

        return null
    }

    fun findDepartmentWithCmpId(cmpId: String): NADepartment? {
        for (dept in departmentList) {
            if (dept.cmpId == cmpId)
                return dept
        }

        return null
    }

    fun findGwMenu(meueCd: String): NAGwMenu? {
        for (menu in gwMenuList!!) {
            if (menu.menuCd == meueCd)
                return menu
        }

        return null
    }

    /**
     * The Int overload treats its argument as a list position, not a menu code, and throws
     * IndexOutOfBoundsException outside 0 to size-1.
     */
    fun findGwMenu(menuCd: Int): NAGwMenu {
        return gwMenuList!!.get(menuCd)

    }

    fun findLangauge(code: String): NALanguage? {
        for (lang in languageList!!) {
            if (lang.code == code)
                return lang
        }

        return null
    }

    fun findLangauge(idx: Int): NALanguage {
        return languageList!![idx]
    }

    fun findSkinColor(idx: Int): NASkinColor {
        return skinColorList!![idx]
    }

    fun loadLanguageInfo() {
        val langArray = NAProperties.shared.languageListInfo
        // A null or empty string leaves the current languageList untouched.
        if (!langArray.isNullOrEmpty()) {
            try {
                // The list is cleared before parsing, so a failure keeps only the entries added
                // before the bad element.
                languageList.clear()
                val array = JSONArray(langArray)
                val count = array.length()
                for (index in 0..count - 1) {
                    val jsonObject = array.getJSONObject(index)
                    val langaugeName = CommonUtil.getJsonString(jsonObject, "name")
                    val languageCode = CommonUtil.getJsonString(jsonObject, "code")

                    val lang = NALanguage()
                    lang.name = langaugeName
                    lang.code = languageCode
                    languageList.add(lang)
                }
            } catch (e: Exception) {
                // Every exception is logged with code 31 and swallowed, so callers cannot tell
                // that the load failed.
                writeLog(31, e.toString())
            }

        }
    }

}
