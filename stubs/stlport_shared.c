/*
 * Stand-in for the NDK's stlport_shared C++ runtime, which MainActivity loads before its own
 * native library: the app's native code is plain C, so this library is empty.
 */
