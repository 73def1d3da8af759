package com.cyvotec.gwoneui.datastore

/** One bit each of the push server's noticeKind / moduleKind masks. */
enum class NoticeKindType(val value: Int) {
    none(0), mail(1), note(2), bio(4)
}
