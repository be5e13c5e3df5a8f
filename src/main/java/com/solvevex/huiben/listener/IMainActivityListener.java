package com.solvevex.huiben.listener;

import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

/**
 * The reading screen's reports to its page: recognition results, state changes (state, pos as
 * changeUI takes them) and a reset of the play button.
 */
public interface IMainActivityListener {
    void notifyRecognizeResult(VTBRBookDataModel data);

    void notifyUIChange(int action, int params);

    void notifyResetPlayCtrl();
}
