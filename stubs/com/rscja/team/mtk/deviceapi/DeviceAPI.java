package com.rscja.team.mtk.deviceapi;

/**
 * Stand-in for the UHF module's native API as the mtk build of the reader SDK reaches it (a
 * device, not rebuilt here): the same module as the qcom stand-in, with a field of its own.
 */
public class DeviceAPI extends com.rscja.team.qcom.deviceapi.DeviceAPI {

    private static DeviceAPI instance;

    protected DeviceAPI() {
    }

    public static synchronized DeviceAPI getInstance() {
        if (instance == null) {
            instance = new DeviceAPI();
        }
        return instance;
    }
}
