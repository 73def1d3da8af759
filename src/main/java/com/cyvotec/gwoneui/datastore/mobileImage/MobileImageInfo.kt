package com.cyvotec.gwoneui.datastore.mobileImage

import com.cyvotec.gwoneui.datastore.ColorInfo
import com.cyvotec.gwoneui.datastore.NAMobileLogo

/** The server's branding answer (IF_HAPP_009_getAppLogo): colours and images, each by useCode. */
class MobileImageInfo {
    val colorInfoList: MutableMap<String, ColorInfo> = HashMap()
    val imageInfoList: MutableMap<String, NAMobileLogo> = HashMap()
}
