package com.norbetra.antiradar;

/**
 * Hands the engine stand-in (stubs/engine/engine.c) what the real engine would compute from position and map:
 * the native of that stem answers it from then on (the stems of the KEPT_OR lines there, e.g. HazardsState,
 * AddCameraInMotion); null gives the neutral answer again. Values stay for the rest of the JVM. Not a test.
 */
public final class EngineValues {

    private EngineValues() {
    }

    public static native void nativeKeep(String stem, Object value);
}
