package com.cyvotec.gwoneui.datastore

/** How a view enters the screen; passed to each view as its "transition" argument (by name). */
enum class NATransition {
    none, leftToRight, bottomToTop, fadeIn, dissolve, flipFromLeft, coverVertical
}
