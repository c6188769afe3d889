package com.pelviza.xctung.p2.update.internal.core;

import java.util.Objects;

/**
 * One forced-update entry. Path, version, action and message are fixed and define identity; the
 * done and wildcard flags can change and play no part in equality.
 */
public class ForceUpdate {
	
	private boolean generatedFromWildcard = false;
	private boolean done = false;
	
	private final String firmwarePath;
	private final String xctuVersion;
	private final String message;
	private final ForceUpdateAction action;
	
	public ForceUpdate(String firmwarePath, String xctuVersion, ForceUpdateAction action, String message) {
		this(firmwarePath,xctuVersion,action,message,false,false);
	}
	
	/**
	 * Constructs a default instance of {@code ForceUpdate}.
	 * 
	 * @param firmwarePath		The firmware image path on the server.
	 * @param xctuVersion		The XCTU version (x.y.z) to which this forced update is applied to. x is major, y is minor, and z is revision.
	 * @param action			The action to be taken on the firmware (re-install, remove).
	 * @param message			The force update message.
	 * @param generatedFromWildcard	{@code true} if this force update was produced from a firmware wildcard, {@code false} otherwise.
	 * @param done				{@code true} if this force update was already done, {@code false} otherwise.
	 */
	public ForceUpdate(String firmwarePath, String xctuVersion, ForceUpdateAction action, String message, boolean generatedFromWildcard, boolean done){
		this.firmwarePath = firmwarePath;
		this.xctuVersion = xctuVersion;
		this.action = action;
		this.message = message;
		this.generatedFromWildcard = generatedFromWildcard;
		this.done = done;
	}
	
	public boolean isDone() {
		return this.done;
	}
	
	public void setDone(boolean done) {
		this.done = done;
	}
	
	public boolean isGeneratedFromWildcard() {
		return this.generatedFromWildcard;
	}
	
	public void setGeneratedFromWildcard(boolean generatedFromWildcard) {
		this.generatedFromWildcard = generatedFromWildcard;
	}
	
	public String getFirmwarePath(){
		return this.firmwarePath;
	}
	
	public String getXCTUVersion(){
		return this.xctuVersion;
	}
	
	public ForceUpdateAction getAction(){
		return this.action;
	}
	
	public String getMessage(){
		return this.message;
	}
	
	@Override
	public int hashCode() {
		// Lowercases the same fields that equals compares ignoring case, so equal entries hash
		// alike. A null path, version or message throws NullPointerException here and in equals.
		return Objects.hash(this.getFirmwarePath().toLowerCase(),this.getXCTUVersion().toLowerCase(),this.getMessage().toLowerCase(),this.getAction());
	}
	
	@Override
	public boolean equals(Object other) {
		// Also returns false for null.
		if (!(other instanceof ForceUpdate))
			return false;
		if (other == this)
			return true;
		
		ForceUpdate otherUpdate = (ForceUpdate)other;
		if (otherUpdate.getFirmwarePath().equalsIgnoreCase(this.getFirmwarePath())
				&& otherUpdate.getXCTUVersion().equalsIgnoreCase(this.getXCTUVersion())
				&& otherUpdate.getMessage().equalsIgnoreCase(this.getMessage())
				&& otherUpdate.getAction() == this.getAction())
			return true;
		return false;
	}
}
