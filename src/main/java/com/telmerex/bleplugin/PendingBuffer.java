package com.telmerex.bleplugin;

import java.util.ArrayList;

/**
 * Holds byte chunks, and only clearing them is offered here.
 */
public class PendingBuffer {
    private ArrayList<byte[]> chunks = new ArrayList<byte[]>();

    /**
     * Clears the pending chunks.
     *
     * @return always true
     */
    public boolean clearChunks() {
        this.chunks.clear();
        return true;
    }
}
