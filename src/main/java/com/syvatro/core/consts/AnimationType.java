package com.syvatro.core.consts;

/**
 * Transition styles for switching views. SLIDE_TOP_DOWN carries no description of its own.
 */
public enum AnimationType {
    SLIDE_TOP_DOWN,

    /**
     * A gradual change in the transparency of an object.
     */
    FADE,

    /**
     * door like animation. To open.
     */
    OPEN,

    /**
     * door like animation. To close
     */
    CLOSE,

    /**
     * flip the neccesary view
     */
    FLIP,

    /**
     * left transition to new view
     */
    LEFT_TRANSITION
}
