/*
 * Orders FidoLoginInfo values by aaID when sortKey is 0 or by userId when it is 1, or orders
 * String pairs by their second value when it is 2, using compareTo.
 */
package com.cyvotec.gwoneui.main

import com.cyvotec.naonpasslib.fido.FidoLoginInfo

// sortKey 0: aaID, 1: userId, 2: Pair 의 second 기준 정렬
class FidoInfoComparator<T> (private val sortKey: Int) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return when (sortKey) {
            0 -> {(o1 as FidoLoginInfo).aaID compareTo (o2 as FidoLoginInfo).aaID}
            1 -> {(o1 as FidoLoginInfo).userId compareTo (o2 as FidoLoginInfo).userId}
            2 -> { (o1 as Pair<String, String>).second compareTo (o2 as Pair<String, String>).second }
            else -> throw NullPointerException()
        }
    }
}
