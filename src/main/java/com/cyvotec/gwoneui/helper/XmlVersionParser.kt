/*
 * Reads the XML version-check response with a pull parser, remembering the current element name at
 * each depth. The text of the depth-2 elements result, resultMsg, appVer and updateYn is copied
 * into resInfo. It returns true once the whole document has been read, and false if any exception
 * occurs.
 */
package com.cyvotec.gwoneui.helper

import com.cyvotec.gwoneui.http.ServerResponseInfo
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

fun parseVersionCheck(page: String?, resInfo: ServerResponseInfo): Boolean {
    try {
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()
        parser.setInput(StringReader(page))

        var eventType = parser.eventType
        // Each index is an element depth. Elements nested deeper than 9 levels overflow the array,
        // which makes the function return false.
        val tags = arrayOfNulls<String>(10)

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> {}
                XmlPullParser.START_TAG -> {
                    tags[parser.depth] = parser.name
                }
                XmlPullParser.TEXT -> {
                    // During a TEXT event, depth is the depth of the enclosing element. In
                    // <root><result>00</result></root>, "00" is read at depth 2 with tags[2] ==
                    // "result", so resultCode becomes "00".
                    if (parser.depth == 2) {
                        val st = parser.text
                        if (tags[2] == "result") {
                            resInfo.resultCode = st
                        } else if (tags[2] == "resultMsg") {
                            resInfo.resultMsg = st
                        } else if (tags[2] == "appVer") {
                            resInfo.appVer = st
                        } else if (tags[2] == "updateYn") {
                            resInfo.updateYN = st
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    parser.depth
                }
            }
            eventType = parser.next()
        }
        return true
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return false
}
