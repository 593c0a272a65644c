// Stand-in for FlycoDialog's button listener (the library is not served): a button was pressed.
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
