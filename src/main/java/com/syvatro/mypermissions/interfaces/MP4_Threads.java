package com.syvatro.mypermissions.interfaces;

/**
 * Marker for the classes of the current line that post work to the application's threads.
 */
public interface MP4_Threads {
}
