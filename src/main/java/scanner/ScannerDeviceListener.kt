package scanner

/**
 * What a hardware-scanner helper (ScannerDevicesHelper) is to the app; no member of it is called.
 */
interface ScannerDeviceListener
