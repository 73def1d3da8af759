/*
 * Holds the app-wide settings for talking to the groupware server. These include endpoint paths,
 * key names, request and result codes, push codes, and JavaScript snippets that run inside a web
 * page. getDomain, mobileDomain and the URL getters rebuild absolute URLs from NAProperties.shared
 * on every read, so they follow the current SSL flag, port and domains. The is* helpers test a URL
 * against those derived URLs or against the exception lists. Most members are public vars, so any
 * assignment at runtime changes what every later caller sees.
 */
package com.cyvotec.gwoneui.datastore

import com.cyvotec.framework.FrameworkUtils
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

object ConstDefine {
    const val HTTP = "http"
    const val HTTPS = "https"
    var HTTP_USER_AGENT = "mobileApps/android"

    var URL_SCHEME_NAONTALK = "naon-messenger"
    var URL_SCHEME_NAONCALL = "naon-call"

    var NAONTALK_APPSTORE_URL = ""

    /**
     * Two-letter language codes kept in a fixed order, so the position of an entry is stable.
     */
    val GW_LANG_CODE_ARRAY = arrayOf("ko", "en", "ja", "zh", "vi")

    var GW_URL_FILE_UPLOAD = "/ekp/service/file/moblAppsUpload"

    var OPA_GW_URL_GET_LOGIN = "/ekp/service/openapi/IF_HAPP_001_getLogin"
    var OPA_GW_URL_OPENAPI_CHECK = "/ekp/service/openapi/IF_HAPP_008_openApiCheck"
    var OPA_GW_URL_GET_APPLOGO = "/ekp/service/openapi/IF_HAPP_009_getAppLogo"
    var OPA_GW_URL_COMPANYLIST = "/ekp/service/openapi/IF_HAPP_005_mobileAdditionalCheck"
    var OPA_GW_URL_LANGLIST = "/ekp/service/openapi/IF_HAPP_007_getLangList"
    var OPA_GW_URL_APP_VERSION = "/ekp/service/openapi/IF_HAPP_006_getAppVer"

    var OPA_GW_URL_SECUCERT_CONFIG = "/ekp/service/openapi/IF_GWER_020_checkSecuCertConfig"

    var OPA_GW_URL_LOGIN = "/ekp/service/openapi/IF_HAPP_000_mobileAppsLogin"
    var OPA_GW_URL_LOGOUT = "/ekp/service/openapi/IF_HAPP_003_mobileAppsLogout"
    var OPA_GW_URL_SIGN_LOGON = "/ekp/service/openapi/IF_GWER_signLogOn"
    var OPA_GW_URL_FIDO_USER_AUTH = ""
    var OPA_GW_URL_GET_HOLIDAYINFOLIST = "/ekp/service/openapi/IF_HAPP_016_getHolidayInfoList"

    /**
     * Unlike the gateway paths above, each push path ends with "?", so a query string can be
     * appended straight after it.
     */
    var OPA_PUSH_URL_LOGIN = "/ekp/service/openapi/IF_MPUSH_login?"
    var OPA_PUSH_URL_LOGOUT = "/ekp/service/openapi/IF_MPUSH_logout?"
    var OPA_PUSH_URL_GET_PUSHSETTINGINFO = "/ekp/service/openapi/IF_MPUSH_getPushSettingInfo?"
    var OPA_PUSH_URL_SET_MOBLNOTIINFO = "/ekp/service/openapi/IF_MPUSH_setMoblNotiInfo?"
    var OPA_PUSH_URL_GET_PUSHVERINFO = ""

    @JvmStatic
    var URL_MAIL_LIST = "/moblmain/moeml/emlMain?action=emlList"
    @JvmStatic
    var URL_NOTE_LIST = "/moblmain/monot/notMain?action=noteList"

    @JvmStatic
    fun getDomain(host: String = ""): String {
        val ssl = NAProperties.shared.sslSupport
        val protocol = if (ssl) HTTPS else HTTP
        val sslPort = NAProperties.shared.sslPort
        val port = when {
            (ssl && sslPort.isNotEmpty() && "443" != sslPort) -> {
                ":$sslPort"
            }
            else -> ""
        }
        return when {
            host.isEmpty() -> {
                "$protocol://${NAProperties.shared.gwDomain}${port}"
            }
            else -> {
                "$protocol://${host}${port}"
            }
        }

    }

    @JvmStatic
    val gwPostUrl: String get() {
        return mobileDomain + NAProperties.shared.shortcutMainUrl
    }

    @JvmStatic
    val gwHomeUrl: String get() {
        return mobileDomain + NAProperties.shared.gwHomeUrl
    }

    @JvmStatic
    val mobileDomain: String get() {
        val shared = NAProperties.shared
        val ssl = NAProperties.shared.sslSupport
        val protocol = if (ssl) HTTPS else HTTP
        val sslPort = shared.sslPort
        val port = when {
            (ssl && sslPort.isNotEmpty() && "443" != sslPort) -> {
                ":$sslPort"
            }
            else -> ""
        }
        return "$protocol://${shared.gwMobileDomain}${port}"
    }

    //Application을 구별하기 위해 사용 IGWMOBL,AGWMOBL,AGWMSGR,IGWMSGR
    object AppCode {
        var AGWMOBL = "AGWMOBL"

        var IGWMOBL = "IGWMOBL"

        var AGWMSGR = "AGWMSGR"

        var IGWMSGR = "IGWMSGR"

        var AGWSCNR =
            "AGWSCNR"

        var IGWSCNR =
            "IGWSCNR"

    }

    object Package {
        var naonTalk =
            "com.cyvotec.gwwebmsgr"
        var GWOTP =
            "com.cyvotec.gwotp"
    }

    object PushAppCode {
        const val GWMOBILE = "02"
        const val GWMSGR = "01"
    }

    object PushAppPlatformCD {
        const val ANDROID = "A"
        const val IOS = "I"
    }


    //Key
    object Key {
        var PACKAGE = "PACKAGE"
    }

    object ExtraParams {
        const val title = "title"
        const val url = "url"
        const val cancelBackPressed = "cancelBackPressed"       //back 버튼 동작 안함
        const val login = "login"               //로그인 화면 호출
        const val exit = "exit"               //앱종료
        const val reload = "reload"               //재시작
        const val noDisturbance = "NoDisturbance"   //푸시 방해 금지 모드 시간 설정
        const val jwtErrorMessage = "jwtErrorMessage"
        const val webViewMode = "webViewMode"
        const val userID = "userID"
        const val userPW = "userPW"
        const val attachUserList = "attachUserList"
        const val attachTabSort = "attachTabSort"
        const val hiddenNavigationbar = "hiddenNavigationbar"
    }

    object Config {
        const val ProgressDialogIsCancelable = false
    }

    /**
     * Every code here is distinct, and the codes sit in separate numeric ranges. A new code that
     * repeats an existing value cannot be told apart from it by any handler that compares against
     * these constants.
     */
    object RequestCode {
        const val SETTING_SSL = 1002
        const val FILE_UPLOAD_LIST = 2001
        const val FILE_UPLOAD_DLG = 2003
        const val SELECT_FILE = 2008
        const val SELECT_IMAGE = 2009
        const val TAKE_CAMERA = 2010
        const val TAKE_VIDEO = 2011
        const val SELECT_VIDEO_FILE = 2012
        const val QRCODE = 2020

        const val FILE_UPLOAD_VIEW = 60000
        const val FILE_DOWNLOAD_VIEW = 60001
        const val FILE_SHARE_UPLOAD_VIEW = 60002

        const val EMAIL_AUTH = 5000
        const val PC_EMAIL_AUTH = 5001

        const val SELECT_GWSCANNER_IMAGELIST = 3001
        const val ADRESSBOOK_ATTACH_USERS = 3010

        const val CONTACTS_BACKUP_COMPLETE = 10002

        const val SHOW_SKINCOLOR_SETTING = 3020

        const val LOCATION_PERMISSION = 9100
    }

    //로그아웃
    object LogoutResult {
        const val APP_LOGOUT = 0
        const val GW_SESSION_TIMEOUT = 1
        const val APP_SESSION_TIMEOUT = 2
        const val AFFLIATES_RELOGIN = 3
        const val CHANGE_DEPARTMENT = 4
        const val GW_MOBILE_JWT_ERROR = 6
    }

    object FidoMode {
        /**
         * INIT is -1, which is outside the two mode values 0 and 1.
         */
        const val INIT = -1
        const val ID_PW = 0
        const val BIOMETRICS = 1
    }

    object Result {
        const val Success = "SUCCESS"
        const val Fail = "FAIL"
    }

    object PushType {
        const val FAU = "FAU"  //PC에서 인증을 요청한 경우, 해당 단말로 보내는 push (User Auth를 결과 전송한다.)
        const val FAU_MSG =
            "FAU_MSG"  //PC에서 인증을 요청한 경우, 푸시 수신단말 외 다른 단말로 보내는 push (Cancel, Signed Data 수신)
    }

    object PushMessage {
        const val TYPE_SYNC = "SYNC" //SYNC
        const val TYPE_SIG = "SIG" //전자결재
        const val TYPE_EML = "EML" //메일
        const val TYPE_NOT = "NOT" //공지사항
        const val TYPE_SETTING = "SETTING" //알림설정
    }

    object Notify {
        var pushMsgReceived = ""
        var reqFidoAutenticationFromPC = ""

        var openBrowser = ""
        var runPushMsgSettings = ""
        var runBioSettings = ""
        var runAppManageSettings = ""

        var runCaldavCarddavSync = ""
    }


    /**
     * Runs as a javascript: URL and depends on the page defining jQuery ($) and an element with id
     * mainMenuList. Each li under it that lacks the ui-state-disabled class becomes an object
     * holding menuId, menuCd, menuUrl, title and count. An empty count text becomes the number 0,
     * while any other count stays as text. The result is an array that keeps the page order.
     */
    @JvmStatic
    var javascriptMenuString = """javascript:(function() {
                    var outResults = [];
                    let menuList = $('#mainMenuList').find("li:not(.ui-state-disabled)");
                    
                    $.each(menuList, function(i, thisLi){
                        var menuId = $(thisLi).attr('data-menu-id');
                        var menuCd = $(thisLi).attr('data-sys-menu-cd');
                        var aTag = $(thisLi).children('a');
                        var menuUrl = aTag.attr('data-menu-url');
                        let title = aTag.children('.el').text();
                        var count = aTag.children('.svc').text();
                        count = count=='' ? 0 : count
                        //let str = i+'/'+menuList.length+','+title+'['+(count=='' ? 0 : count)+'],'+menuCd+','+menuId+','+menuUrl;
                        //console.log(str);

                        let menu = {
                            'menuId': menuId,
                            'menuCd': menuCd,
                            'menuUrl': menuUrl,
                            'title': title,
                            'count': count,
                        }
                        outResults.push(menu);
                    });
                    return outResults;
                })()
        """

    /**
     * Returns an object with a version field when the page's NAHybridApp.version is truthy, and
     * null otherwise. If NAHybridApp itself is not defined, the script throws inside the page
     * instead of returning null.
     */
    @JvmStatic
    var javascriptVersionString = """javascript:(function() {
                if(NAHybridApp.version){
                    return {'version': NAHybridApp.version};
                }
                return null;
            })()
        """

    @JvmStatic
    var downloadRoot = ""
    var mobileImagePath = ""
    var imageCacheDirectory = ""

    /**
     * Read only once, when UserAgent below is initialized. Assigning this var later does not
     * change UserAgent.
     */
    var AppUserAgent = "mobileApps/android"
    @JvmStatic
    var UserAgent =
        System.getProperty("http.agent") + ";" + AppUserAgent

    // The getter always reports the current UserAgent; the stored value is only written by the setter.
    @JvmStatic
    var webviewUserAgent = ""
        get() = UserAgent

    // 에러페이지 리스트
    @JvmStatic
    var exceptionWebUrls = arrayListOf("/ekp/common/error/mobileError.jsp")

    @JvmStatic
    var exceptionNativeUrls = arrayListOf(
        "/common/error/error.jsp",
        "/common/error/badRequest.jsp",
        "/common/error/unauthorized.jsp",
        "/common/error/forbidden.jsp",
        "/common/error/notFound.jsp",
        "/common/error/internalServer.jsp"
    )

    @JvmStatic
    var exceptionExts = arrayListOf(
        "ico",
        "jpg", "jpeg",
        "gif", "png",
        "css"
    )

    object BroadcastMessage {
        const val CaldavStartSync = "com.cyvotec.naongw.broadcast.CALDAV_START_SYNC"
        const val CaldavEndSync = "com.cyvotec.naongw.broadcast.CALDAV_END_SYNC"

        const val CarddavStartSync = "com.cyvotec.naongw.broadcast.CARDDAV_START_SYNC"
        const val CarddavEndSync = "com.cyvotec.naongw.broadcast.CARDDAV_END_SYNC"

        const val SYNC_AUTH_ERROR = "com.cyvotec.naongw.broadcast.SYNC_AUTH_ERROR"
    }

    @JvmStatic
    val appStoreUrl: String get() {
        return mobileDomain + "/ekp/moblmain/pas/pas/pasMain"
    }


    @JvmStatic
    fun isGwPostUrl(url: String): Boolean {
        return gwPostUrl.isNotEmpty() && url.contains(gwPostUrl)
    }

    @JvmStatic
    fun isGwHomeUrl(url: String): Boolean {
        // Same substring test as isGwPostUrl, using gwHomeUrl, which is also rebuilt from
        // NAProperties on each call.
        return gwHomeUrl.isNotEmpty() && url.contains(gwHomeUrl)
    }

    @JvmStatic
    fun isExceptionWebUrls(url: String): Boolean {
        // firstOrNull returns the first entry contained in the URL. An empty entry is contained in
        // every string, but isNotEmpty then rejects it, so only a non-empty hit returns true.
        return exceptionWebUrls.firstOrNull { url.contains(it) }?.isNotEmpty() ?: false
    }

    @JvmStatic
    fun isExceptionNativeUrls(url: String): Boolean {
        // Same rule as isExceptionWebUrls, applied to exceptionNativeUrls.
        return exceptionNativeUrls.firstOrNull { url.contains(it) }?.isNotEmpty() ?: false
    }

    @JvmStatic
    fun isExceptionExts(url: String): Boolean {
        // Each entry is matched as the extension at the end of the decoded, lower-cased path. Only
        // MalformedURLException is caught. Any other exception from URL or decodeUrl propagates to
        // the caller.
        return exceptionExts.firstOrNull {
            try {
                FrameworkUtils.decodeUrl(URL(url).path).lowercase(Locale.getDefault())
            } catch (e: MalformedURLException) {
                ""
            }.endsWith(".$it")
        }?.isNotEmpty() ?: false
    }

    object MobileApp {

        object PakageName {
            const val GWWebMsgr = "com.cyvotec.gwwebmsgr"
        }

        object ClassName {
            const val GWWebMsgr = "com.cyvotec.gwwebmsgr.ui.MainFragmentActivity"
        }

        /**
         * Holds one entry in the same order as classNameList, so index 0 in both lists refers to
         * the same app.
         */
        val packageNameList = arrayListOf(
            PakageName.GWWebMsgr,
        )

        val classNameList = arrayListOf(
            ClassName.GWWebMsgr,
        )
    }

    object Sync {
        @JvmStatic
        val SECTION_SYNC_PEROID = 0
        @JvmStatic
        var SECTION_NORMAL = 1


        /** The authority for the contacts provider  */
        @JvmField
        var CONTACTS_AUTHORITY: String = "com.android.contacts"

        /** The authority for the sync adapter's content provider  */
        const val CALENDAR_AUTHORITY: String = "com.android.calendar"
    }
}
