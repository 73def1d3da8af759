package com.cyvotec.gwoneui.dialog;

/**
 * obj is the chosen NALanguage for action 5 and null for the other actions.
 */
public interface DialogListener {
    //0 : 부서 변경
    //5 : 언어 선택 성공
    //6 : FIDO 인증 방식 선택
    //7 : 인증 방식 선택 창 닫기
    //8 : ID / PW 방식 선택
    public void onDialogAction(int action, Object obj);
}
