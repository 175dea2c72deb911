package app.main

/**
 * The result of this device's emulator check.
 */
class EmulatorInfo(val isEmulator: Boolean)
