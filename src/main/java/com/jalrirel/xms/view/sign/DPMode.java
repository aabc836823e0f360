package com.jalrirel.xms.view.sign;

/**
 * How days of the DatePicker may be picked. The app only uses NONE.
 */
public enum DPMode {
    SINGLE, MULTIPLE, NONE
}
