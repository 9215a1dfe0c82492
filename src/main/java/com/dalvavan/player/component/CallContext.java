package com.dalvavan.player.component;

/**
 * A client requests a service from Component instances. The client is provided
 * with the CallContext object in order to communicate with a Component
 * instance.
 */
public interface CallContext {
  
  /**
   * Gets call parameters.
   *
   * @param destination An array of objects where call parameters shall be
   *  stored.
   * @return true if retrieving call parameters successes.
   */
    public boolean getParameters(Object[] destination);
  
  /**
   * Sets a return value.
   *
   * @param value value The return value.
   */
    public void setReturnValue(Object value);
    
    /**
     * Reports a script-level failure to the caller instead of returning a value.
     */
    public void signalUJMLException();
	
    /**
     * Resolves a path relative to the calling script's location into a full URL.
     */
    public String urlFromRelativeReference(String path);
  
}
