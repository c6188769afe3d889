/*
 * Callback for requesting the device-not-found dialog for a profile.
 */
package com.pelviza.xctung.uicomponents.listeners;

public interface IOpenXctuDialogListener {

    public void openDeviceNotFoundDialog(final String sCurrentProfile);
}
