/*
 * Callback for a perspective identified by id that can be refreshed.
 */
package com.pelviza.xctung;

public interface IPerspectiveListener {

	public String getPerspectiveId();

	public void refreshPerspective(boolean saveUserPerspective);

}
