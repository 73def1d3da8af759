package com.cyvotec.gwoneui.upload;

/**
 * `id` is the key given to the uploader's constructor, so one listener can tell concurrent uploads
 * apart.
 */
public interface UploadProgressListener {
    /**
     * 업로드 진행률을 알려주는 콜백 메소드
     *
     * @param progress 0~100 사이의 진행률 (백분율)
     */
    void onUploadProgress(int id, int progress);
}
