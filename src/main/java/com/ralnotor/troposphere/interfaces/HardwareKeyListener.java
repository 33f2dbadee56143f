package com.ralnotor.troposphere.interfaces;

/** Told when a hardware key it registered for is released. */
public interface HardwareKeyListener {
    /**
     * Gets only the key code; the key event itself is not passed.
     */
    void onHardwareKey(int keyCode);
}
