// Stands in for the LeanCloud SDK: this device's installation row, with its id.
package com.avos.avoscloud;

import java.util.UUID;

@AVClassName("_Installation")
public class AVInstallation extends AVObject {

    static AVInstallation sCurrent;

    public static synchronized AVInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            sCurrent = new AVInstallation();
            sCurrent.put("installationId", UUID.randomUUID().toString());
        }
        return sCurrent;
    }

    public String getInstallationId() {
        return getString("installationId");
    }
}
