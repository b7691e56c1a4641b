package com.norratra.iot.callback;

/**
 * @Descrip 定义系统在不同场合,需要的回调接口
 */
public class Callbacks {

    /**
     * This adds nothing to showToast. Only the type tells it apart.
     */
    public interface DismissibleCallback extends ProgressCallback {

    }

    public interface LifecycleCallback extends ProgressCallback {
        void onDeleted();
        void onDeleteFailed();
    }
}
