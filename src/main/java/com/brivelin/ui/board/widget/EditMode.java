/*
 * Edit states of a board adapter: OFF, regular editing ON, and QUICK_EDIT.
 */
package com.brivelin.ui.board.widget;

public enum EditMode {
    OFF, ON, QUICK_EDIT;
}
