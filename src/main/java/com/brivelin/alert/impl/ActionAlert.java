package com.brivelin.alert.impl;

/**
 * <p/>
 * Alerts which ask the user to perform some reasonable action.
 */
abstract class ActionAlert extends BaseAlert {

    private static final long serialVersionUID = 1L;

    /**
     * Always reports an action, so every subclass must supply a meaningful action and its action
     * text.
     */
    @Override
    public boolean hasAction() {
        return true;
    }

    /**
     * Always complete, which keeps the bar in its default colour while it waits for the user to
     * act.
     */
    @Override
    public boolean isCompleted() {
        // Always complete and undistracting - leaves it for user to do some action
        return true;
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

}
