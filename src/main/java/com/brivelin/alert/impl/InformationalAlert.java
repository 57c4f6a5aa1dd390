package com.brivelin.alert.impl;

/**
 * Base class to avoid this logic for most alerts displayed only with the intention to inform the user about something.
 */
abstract class InformationalAlert extends BaseAlert {

    /**
     * Informational alerts never offer an action.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean hasAction() {
        return false;
    }

}
