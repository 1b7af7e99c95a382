package com.drarelio.api.iminect;

/**
 * Process-wide state of the SDK. initialize() must succeed before ImiDevice.getInstance() or
 * ImiDevice.getDeviceList() hand out devices; destroy() ends it. Devices are driven over USB.
 */
public class ImiNect {
    private static ImiDriverInfo m_driverInfo = null;

    /**
     * @return 0 (IMI_OK) once the SDK is ready; calling it again keeps the current state.
     */
    public static int initialize() {
        if (null == m_driverInfo) {
            m_driverInfo = new ImiDriverInfo(ImiDriverType.IMI_DRIVER_USB);
        }
        return ImiErrorCode.IMI_OK.toNative();
    }

    public static boolean isInitialized() {
        return null != m_driverInfo;
    }

    public static void destroy() {
        m_driverInfo = null;
    }

    /**
     * Null until initialize() has run.
     */
    public static ImiDriverInfo get_DriverInfo() {
        return m_driverInfo;
    }

    /**
     * No separate configuration directory is set, so callers fall back to the app's files
     * directory.
     */
    public static String getConfigureDataPath() {
        return null;
    }
}
