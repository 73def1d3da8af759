package com.cyvotec.gwoneui.webkit

interface WebEventListener {
    /**
     * 웹 이벤트 발생 시 호출되는 메서드
     * @param functionName 이벤트 이름
     * @param data 이벤트와 함께 전달되는 데이터 (null when the event has none)
     */
    fun dispatchEvent(functionName: String, data: Map<String, Any>?)
}
