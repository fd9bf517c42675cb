// Stand-in for the native scan engine's trace sink: the engine hands its trace lines to it.
package com.zenrivio.mcs;

public interface McsTracer {
    void trace(int level, String tag, String message);
}
